package com.quameto.android.solitaires.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.adwhirl.util.AdWhirlUtil;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Cuts the largest part with the aspect aspectX:aspectY out of the middle of the picture at the
 * "imageUri" extra, scales it to outputX by outputY and saves it as a PNG to the file named by the
 * "output" extra. The result is RESULT_OK once the file is written.
 */
public class CropImage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri imageUri = intent.getParcelableExtra("imageUri");
        int aspectX = intent.getIntExtra("aspectX", 1);
        int aspectY = intent.getIntExtra("aspectY", 1);
        try (InputStream in = getContentResolver().openInputStream(imageUri)) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            int width = picture.getWidth();
            int height = picture.getHeight();
            if (width * aspectY > height * aspectX)
                width = height * aspectX / aspectY;
            else
                height = width * aspectY / aspectX;
            Bitmap card = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
                    (picture.getHeight() - height) / 2, width, height);
            card = Bitmap.createScaledBitmap(card, intent.getIntExtra("outputX", width),
                    intent.getIntExtra("outputY", height), true);
            try (FileOutputStream out = new FileOutputStream(intent.getStringExtra("output"))) {
                card.compress(Bitmap.CompressFormat.PNG, intent.getIntExtra("quality", 100), out);
            }
            setResult(RESULT_OK);
        } catch (Exception e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
        }
        finish();
    }
}
