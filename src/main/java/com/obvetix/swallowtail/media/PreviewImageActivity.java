/*
 * Shows one image from the "value" extra that MediaService supplies, a map holding scheme and src.
 * An app-scheme src is turned into a local file with Util.fromUri and shown only if that file
 * exists. An http src is handed to the SimpleDraweeView as a network Uri. Any other scheme, or a
 * missing field, leaves the view empty.
 */
package com.obvetix.swallowtail.media;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obvetix.swallowtail.R;
import com.obvetix.swallowtail.common.Util;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

public class PreviewImageActivity extends FragmentActivity {
    private SimpleDraweeView mPreviewImageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_preview);
        mPreviewImageView = (SimpleDraweeView) findViewById(R.id.previewImageView);

        Serializable value = getIntent().getSerializableExtra("value");
        // The extra arrives as a Serializable, so it is checked as a Map and wrapped in a
        // JSONObject; anything else leaves the view empty.
        if (value instanceof Map) {
            JSONObject jsonObject = new JSONObject((Map) value);
            String src = jsonObject.getString("src");
            String scheme = jsonObject.getString("scheme");
            if (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(src)) {
                if (scheme.equalsIgnoreCase("app")) {
                    File file = Util.fromUri(Uri.parse(src));
                    // A deleted or missing local file shows nothing rather than failing.
                    if (file.exists()) {
                        mPreviewImageView.setImageURI(Uri.fromFile(file));
                    }
                } else if (scheme.equalsIgnoreCase("http")) {
                    mPreviewImageView.setImageURI(Uri.parse(src));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
