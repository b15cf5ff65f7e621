/*
 * Opens a dialog with a large avatar and a caption, both read from two static fields rather than
 * from arguments. A caller must set both fields before each show(), since the dialog shows
 * whatever they last held.
 */
package net.syronor.githubuserapp.helper;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.syronor.githubuserapp.R;

/**
 * Shows an avatar large over the screen. The adapters set previewName and imgUrl before calling
 * show(). A tap or Back closes it.
 */
public class ImagePreviewer {
    /**
     * Static, so shared by every instance and caller: the last write wins.
     */
    public static String previewName;
    public static String imgUrl;

    public void show(Context context, ImageView source) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.image_preview);
        ImageView image = dialog.findViewById(R.id.previewImage);
        // The pressed thumbnail stands in until the full image has loaded.
        Glide.with(context).load(imgUrl).placeholder(source.getDrawable()).into(image);
        ((TextView) dialog.findViewById(R.id.previewName)).setText(previewName);
        dialog.findViewById(R.id.previewRoot).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
