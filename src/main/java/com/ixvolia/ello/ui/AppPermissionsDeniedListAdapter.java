/*
 * Builds the rows of a list of permission groups. Each row gets an icon, a label and a
 * description, all looked up from a permission-group name string. getView inflates a row or reuses
 * one, keeps the row's three child views in a holder stored as the row's tag, then passes the item
 * at that position to the three load helpers. Each helper compares the string, ignoring case,
 * against seven platform group names and asks the package manager for that group's info. The
 * description helper instead returns the app's own string resources for every group except camera.
 * The row count comes from the list given to the constructor, while each row's item is read
 * through getItem.
 */
package com.ixvolia.ello.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionGroupInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;

import java.util.ArrayList;

public class AppPermissionsDeniedListAdapter extends ArrayAdapter<String> {

    private static final String TAG = "SmartChat:AppPermissionsDeniedListAdapter";

    /**
     * getCount reports the size of this list. The constructor replaces the initial empty list with
     * the caller's list itself, so if the caller later changes that list, the row count changes
     * too.
     */
    ArrayList<String> permissionItems = new ArrayList<String>();

    public AppPermissionsDeniedListAdapter(Context context, ArrayList<String> permissionItems) {
        // The layout id given to ArrayAdapter is the same one getView inflates for new rows.
        super(context, R.layout.app_permissions_denied_list_item);
        this.permissionItems = permissionItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppLog.logDebug(TAG, "Enter getView");

        AppPermissionViewHolder holder;

        // A null convertView means no recycled row is available, so a new row is inflated and its
        // child views are looked up once. Recycled rows carry their holder in the tag, which
        // avoids repeating findViewById on every bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with attachToRoot false lets the parent's layout params apply to the
            // row without adding the row to it; the list view adds the row itself.
            convertView = inflater.inflate(R.layout.app_permissions_denied_list_item, parent, false);

            holder = new AppPermissionViewHolder();
            holder.permissionIcon = (ImageView) convertView.findViewById(R.id.permission_image);
            holder.permissionTitle = (TextView) convertView.findViewById(R.id.permission_title);
            holder.permissionMessage = (TextView) convertView.findViewById(R.id.permission_message);

            // The else branch casts this tag back to a holder, so any convertView given to this
            // method must be a row this method created.
            convertView.setTag(holder);
        } else {
            holder = (AppPermissionViewHolder) convertView.getTag();
        }

        // All three views are set again on every call, because a recycled row still shows the
        // values of the position it last displayed.
        holder.permissionIcon.setImageDrawable(loadPermissionIcon(getItem(position)));
        holder.permissionTitle.setText(loadPermissionLabel(getItem(position)));
        holder.permissionMessage.setText(loadPermissionDescription(getItem(position)));

        return convertView;
    }

    @Override
    public int getCount() {
        return permissionItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes whenever items before it are added or
        // removed.
        return position;
    }

    /**
     * Holds the three child views of one row so that rebinding needs no view lookups.
     */
    private class AppPermissionViewHolder {
        ImageView permissionIcon;
        TextView permissionTitle;
        TextView permissionMessage;
    }

    /**
     * Maps a group-name string to the platform's group info and returns that group's icon, loaded
     * through the package manager. The match ignores case, so "android.permission-group.camera"
     * also selects CAMERA. Each lookup passes flags 0, so no extra metadata is requested.
     */
    private Drawable loadPermissionIcon(String permissionGroup) {
        PermissionGroupInfo permissionGroupInfo = null;
        try {
            if (permissionGroup.equalsIgnoreCase("android.permission-group.CAMERA")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.CAMERA, 0);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.CONTACTS")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.CONTACTS, 0);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.LOCATION")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.LOCATION, 0);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.MICROPHONE")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.MICROPHONE, 0);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.PHONE")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.PHONE, 0);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.SMS")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.SMS, 0);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.STORAGE")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.STORAGE, 0);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // The icon is loaded with the same package manager that supplied the group info.
        return permissionGroupInfo.loadIcon(AppContext.getContext().getPackageManager());
    }

    /**
     * Uses the same seven-way lookup as loadPermissionIcon but returns the group's user-visible
     * label. loadLabel returns a CharSequence, hence the toString call.
     */
    private String loadPermissionLabel(String permissionGroup) {
        PermissionGroupInfo permissionGroupInfo = null;
        try {
            if (permissionGroup.equalsIgnoreCase("android.permission-group.CAMERA")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.CAMERA, 0);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.CONTACTS")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.CONTACTS, 0);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.LOCATION")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.LOCATION, 0);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.MICROPHONE")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.MICROPHONE, 0);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.PHONE")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.PHONE, 0);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.SMS")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.SMS, 0);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.STORAGE")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.STORAGE, 0);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return permissionGroupInfo.loadLabel(AppContext.getContext().getPackageManager()).toString();

    }

    /**
     * Only the camera group takes its text from the platform's group description. The other six
     * groups return this app's own denial subtitles from resources and never query the package
     * manager. For example, "android.permission-group.SMS" returns permission_denial_sms_subtitle
     * at once.
     */
    private String loadPermissionDescription(String permissionGroup) {
        PermissionGroupInfo permissionGroupInfo = null;
        try {
            if (permissionGroup.equalsIgnoreCase("android.permission-group.CAMERA")) {
                permissionGroupInfo = AppContext.getContext().getPackageManager()
                        .getPermissionGroupInfo(Manifest.permission_group.CAMERA, 0);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.CONTACTS")) {
                return AppContext
                        .getContext()
                        .getResources()
                        .getString(
                                com.ixvolia.ello.R.string.permission_denial_contacts_subtitle);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.LOCATION")) {
                return AppContext
                        .getContext()
                        .getResources()
                        .getString(
                                com.ixvolia.ello.R.string.permission_denial_location_subtitle);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.MICROPHONE")) {
                return AppContext
                        .getContext()
                        .getResources()
                        .getString(
                                com.ixvolia.ello.R.string.permission_denial_microphone_subtitle);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.PHONE")) {
                return AppContext
                        .getContext()
                        .getResources()
                        .getString(
                                com.ixvolia.ello.R.string.permission_denial_phone_subtitle);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.SMS")) {
                return AppContext
                        .getContext()
                        .getResources()
                        .getString(
                                com.ixvolia.ello.R.string.permission_denial_sms_subtitle);
            } else if (permissionGroup.equalsIgnoreCase("android.permission-group.STORAGE")) {
                return AppContext
                        .getContext()
                        .getResources()
                        .getString(
                                com.ixvolia.ello.R.string.permission_denial_storage_subtitle);
            }

        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        // This line is reached from the camera branch, which set the group info above.
        return permissionGroupInfo.loadDescription(AppContext.getContext().getPackageManager())
                .toString();
    }
}
