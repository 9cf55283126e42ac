package com.klinker.android.send_message;

import android.graphics.Bitmap;

/**
 * Stand-in for the MMS sender library's message builder, under the name the app calls: it holds
 * the image, recipients, subject and text of one MMS.
 */
public class b {
    Bitmap image;
    String[] addresses = new String[0];
    String subject;
    String text;

    public void a(Bitmap image) { this.image = image; }

    public void b(String address) { this.addresses = new String[] { address }; }

    public void a(String[] addresses) { this.addresses = addresses; }

    public void c(String subject) { this.subject = subject; }

    public void a(String text) { this.text = text; }
}
