/*
 * A headless activity that chains two results. On first creation it asks a camera app for a photo.
 * In onActivityResult it decodes the returned bitmap with ZXing and finishes with the text under
 * "result". A canceled or empty capture finishes with RESULT_CANCELED. A photo with no readable
 * code still finishes with RESULT_OK and a null result.
 */
package com.norbelia.boc.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

/**
 * 扫码：用系统相机拍照，识别照片中的二维码/条码，结果文本放在"result"中返回
 */
public class ScanCodeActivity extends Activity {
    private static final int REQ_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation. After recreation, the capture already in progress delivers
        // its result to the new instance, and launching again would open a second camera.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without EXTRA_OUTPUT, the camera returns a small bitmap under the "data" extra. No
        // extras means there is nothing to decode.
        if (resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            setResult(RESULT_CANCELED);
        } else {
            // 没有识别出码时结果为null，调用者提示扫码失败
            Intent result = new Intent();
            result.putExtra("result", decode((Bitmap) data.getExtras().get("data")));
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private static String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // getPixels fills one ARGB int per pixel, row by row. A 160x120 bitmap gives 19,200
        // entries, which RGBLuminanceSource turns into luminance. TRY_HARDER spends more time
        // searching the image.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(image,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
