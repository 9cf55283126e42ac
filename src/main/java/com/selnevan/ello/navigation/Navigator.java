/*
 * Gathers intent-building code for screens opened from several places, so the target class and its
 * extras are defined once.
 */
package com.selnevan.ello.navigation;

import android.app.Activity;
import android.content.Intent;

import com.ixvolia.ello.ui.GroupConversationDetailFragment;

/**
 * Starts screens that are opened from more than one place.
 */
public final class Navigator {

    private Navigator() {
    }

    /** Opens the group conversation with the given group id. */
    public static void showGroupConversation(Activity from, int groupId) {
        Intent intent = new Intent(from, GroupConversationDetailFragment.class);
        // The id travels under the extra key "group_id", and any screen reading it must use the
        // same key.
        intent.putExtra("group_id", groupId);
        from.startActivity(intent);
    }
}
