/*
 * Bitmap helpers for decoding, downscaling, drawing letter, digit and group avatars, and
 * correcting orientation. Downscaling goes through getScaleDownBitmap, which reads only the image
 * bounds, picks a power-of-two sample size with calculateInSampleSize, then decodes.
 * generateScaleDownImage writes that result as JPEG and copies the EXIF orientation across.
 * Avatars and badges are drawn onto fresh ARGB_8888 canvases, and the circular versions are passed
 * on to CircularImageView.getCroppedBitmap. getOrientation and rotateBitmap work as a pair: the
 * EXIF code read by the first selects the matrix in the second.
 */
package com.solnerio.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.solnerio.CrashReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.widget.CircularImageView;
import com.wemail.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
    public static final int group_avatar_margin = 0;
    /**
     * Built on the first call to getDefaultOptions and reused after that.
     */
    private static DisplayImageOptions defaultOptions = null;
    public static Bitmap bmpLetterTemp = null;

    /**
     * Decodes at full size with default options and returns null when the file cannot be decoded.
     */
    public static Bitmap loadBitmapFromFile(String filePath) {
        return BitmapFactory.decodeFile(filePath, new Options());
    }

    /**
     * Throws when the input cannot be decoded. The JPEG is written at quality 25 on the 0 to 100
     * scale.
     */
    public static void generateScaleDownImage(String inputPath, String outputPath, int desireWidth, int desireHeight) throws Exception {
        Bitmap scaleBitmap = getScaleDownBitmap(inputPath, desireWidth, desireHeight);
        if (scaleBitmap != null) {
            int orientation;
            FileOutputStream out = new FileOutputStream(outputPath);
            scaleBitmap.compress(CompressFormat.JPEG, 25, out);
            out.close();
            // Bitmap.compress writes no EXIF data, so the orientation tag is copied from the input
            // once the stream is closed. A missing tag defaults to 1, the upright value, so
            // viewers turn the copy the same way as the source.
            orientation = new ExifInterface(inputPath).getAttributeInt("Orientation", 1);
            ExifInterface exif1 = new ExifInterface(outputPath);
            exif1.setAttribute("Orientation", String.valueOf(orientation));
            exif1.saveAttributes();
            return;
        }
        throw new Exception("Bitmap not found");
    }

    /**
     * Returns null when decoding throws, after reporting the exception, and also when the decoder
     * cannot read the file, since decodeFile then returns null.
     */
    public static Bitmap getScaleDownBitmap(String file, int desireWidth, int desireHeight) {
        Options options = new Options();
        // The first pass fills only outWidth and outHeight without allocating pixels. The flag
        // must be cleared before the second decode, or no bitmap would come back.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(file, options);
            options.inSampleSize = calculateInSampleSize(options, desireWidth, desireHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file, options);
        } catch (Exception e) {
            CrashReport.logHandledException(e);
            return null;
        }
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, stay above the request.
     * Example: a 4000x3000 image with a 500x500 request gives halves 2000x1500. The check passes
     * at 1, passes at 2 (1000x750), and fails at 4 (500x375), so 4 is returned and the decoded
     * bitmap is 1000x750. An image no larger than the request keeps 1.
     */
    private static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Each side is capped at 512 px. With a null or empty letter the bitmap comes back blank and
     * fully transparent. Otherwise uid must be non-null, since its hash picks the background.
     */
    public static Bitmap getLetterAvatarBitmap(String letter, String uid, int avatarWidth, int avatarHeight, int textHeight) {
        Bitmap bmp = Bitmap.createBitmap(avatarWidth > 512 ? 512 : avatarWidth, avatarHeight > 512 ? 512 : avatarHeight, Config.ARGB_8888);
        if (!(letter == null || letter.length() < 1)) {
            int[] colors = SolnerioUtil.AVATAR_BG_COLOR_ARRAY;
            // hashCode % length lies between -(length-1) and length-1, so Math.abs keeps the index
            // in range, and the same uid always gets the same color.
            int bgcolor = colors[Math.abs(uid.hashCode() % colors.length)];
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(bgcolor);
            Paint textPaint = new Paint(65);
            textPaint.setAntiAlias(true);
            // -1 is 0xFFFFFFFF, opaque white.
            textPaint.setColor(-1);
            textPaint.setTextAlign(Align.CENTER);
            textPaint.setTextSize((float) textHeight);
            textPaint.setTypeface(TextUtil.getRobotoLight());
            // The baseline is centerY - (ascent + descent) / 2, and ascent is negative. With
            // ascent -28 and descent 8 the baseline sits 10 px below center, which centers the
            // glyph box vertically.
            canvas.drawText(getFirstNonPunctuationLetter(letter).toUpperCase(), (float) (canvas.getWidth() / 2), (float) ((int) (((float) (canvas.getHeight() / 2)) - ((textPaint.descent() + textPaint.ascent()) / 2.0f))), textPaint);
        }
        return bmp;
    }

    /**
     * Steps forward past punctuation and falls back to the first character when every character is
     * punctuation, so "(ann" gives "a" and "!?" gives "!". The caller guarantees at least one
     * character, which substring(0, 1) needs.
     */
    private static String getFirstNonPunctuationLetter(String letter) {
        String firstLetter = letter.substring(0, 1);
        int i = 0;
        while (TextUtil.isPunctuation(firstLetter.charAt(0))) {
            if (i < letter.length() - 1) {
                i++;
                firstLetter = letter.substring(i, i + 1);
            } else {
                firstLetter = letter.substring(0, 1);
                break;
            }
        }
        return firstLetter;
    }

    /**
     * Fills the bitmap opaque white and draws a circle whose radius is half the height less 6 px,
     * leaving at least 6 px of white above and below it. The digit uses the same baseline
     * centering as the letter avatar.
     */
    public static Bitmap getCircleDigitBitmap(int digit, int circleColor, int digitColor, Typeface digitTypeface, int digitSize, int bmpWidth, int bmpHeight) {
        Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(-1);
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setFlags(128);
        textPaint.setColor(digitColor);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setTextSize((float) digitSize);
        textPaint.setTypeface(digitTypeface);
        Paint circlePaint = new Paint();
        circlePaint.setColor(circleColor);
        canvas.drawCircle((float) (canvas.getWidth() / 2), (float) (canvas.getHeight() / 2), (float) ((canvas.getHeight() / 2) - 6), circlePaint);
        canvas.drawText(String.valueOf(digit), (float) (canvas.getWidth() / 2), (float) ((int) (((float) (canvas.getHeight() / 2)) - ((textPaint.descent() + textPaint.ascent()) / 2.0f))), textPaint);
        return bmp;
    }

    /**
     * The rounded rectangle is first drawn as an opaque mask on a transparent canvas. SRC_IN then
     * keeps source pixels only where the mask has alpha, so the corners outside the radius end up
     * transparent. The input bitmap is only read.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = (float) pixels;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Works like getCircleDigitBitmap without the circle: the whole bitmap is filled with bgcolor
     * and the digit is centered on it.
     */
    public static Bitmap getDigitBitmap(int digit, int bgcolor, int digitColor, Typeface digitTypeface, int digitSize, int bmpWidth, int bmpHeight) {
        Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(bgcolor);
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setFlags(128);
        textPaint.setColor(digitColor);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setTextSize((float) digitSize);
        textPaint.setTypeface(digitTypeface);
        canvas.drawText(String.valueOf(digit), (float) (canvas.getWidth() / 2), (float) ((int) (((float) (canvas.getHeight() / 2)) - ((textPaint.descent() + textPaint.ascent()) / 2.0f))), textPaint);
        return bmp;
    }

    /**
     * Uses the member_count_bg resource color, white digits and the TextUtil.getRobotoLight
     * typeface as defaults.
     */
    public static Drawable getActionBarMemberCountDrawable(Context context, int totalMemberCount) {
        return getActionBarMemberCountDrawable(context, totalMemberCount, context.getResources().getColor(R.color.member_count_bg), -1, TextUtil.getRobotoLight());
    }

    /**
     * Takes its sizes from the action bar avatar dimensions. The digit size is 0.571 of the avatar
     * width, truncated, so a 56 px avatar gets (int) 31.976 = 31 px text. The digit bitmap is then
     * handed to CircularImageView.getCroppedBitmap with half the avatar width.
     */
    public static Drawable getActionBarMemberCountDrawable(Context context, int totalMemberCount, int bgcolor, int digitColor, Typeface digitTypeface) {
        int avatarWidth = context.getResources().getDimensionPixelSize(R.dimen.action_bar_avatar_width);
        Bitmap croppedBitmap = CircularImageView.getCroppedBitmap(getDigitBitmap(totalMemberCount, bgcolor, digitColor, digitTypeface, (int) (((double) avatarWidth) * 0.571d), avatarWidth, context.getResources().getDimensionPixelSize(R.dimen.action_bar_avatar_height)), avatarWidth / 2);
        return new BitmapDrawable(context.getResources(), croppedBitmap);
    }

    /**
     * Lays out two bitmaps side by side and three as one left half plus two stacked right
     * quarters. Any other count becomes half-size tiles filled left to right, then down. Every
     * array entry must be non-null, and an empty array yields the blank canvas. Resources come
     * from the application instance, so it must already exist.
     */
    public static Bitmap getGroupAvatarBitmap(Bitmap[] bitmaps, int width, int height, boolean makeCircle) {
        Rect rect;
        Bitmap outputbitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas canvas = new Canvas(outputbitmap);
        Resources res = SolnerioApplication.getInstance().getResources();
        int shiftByPx = res.getDimensionPixelSize(R.dimen.group_avatar_bitmap_shift_amount);
        int margin = res.getDimensionPixelSize(R.dimen.group_avatar_bitmap_spacing);
        switch (bitmaps.length) {
            case 2:
                Bitmap img1 = bitmaps[0];
                Bitmap img2 = bitmaps[1];
                // Takes the middle half of each source horizontally, x from width/4 to 3*width/4.
                // The destinations leave 2*margin of gap: with width 100 and margin 2 the left
                // tile spans 0 to 48 and the right 52 to 100.
                Rect rectSource1 = new Rect(img1.getWidth() / 4, 0, (img1.getWidth() / 4) * 3, img1.getHeight());
                Rect rectDest1 = new Rect(0, 0, (width / 2) - margin, height);
                canvas.drawBitmap(img1, rectSource1, rectDest1, null);
                // rect is the same object as rectSource1, so these assignments retarget
                // rectSource1 to img2 before the second draw.
                rect = rectSource1;
                rect.left = img2.getWidth() / 4;
                rect.top = 0;
                rect.right = (img2.getWidth() / 4) * 3;
                rect.bottom = img2.getHeight();
                rectDest1.left = (width / 2) + margin;
                rectDest1.top = 0;
                rectDest1.right = width;
                rectDest1.bottom = height;
                canvas.drawBitmap(img2, rectSource1, rectDest1, null);
                break;
            case 3:
                img1 = bitmaps[0];
                img2 = bitmaps[1];
                Bitmap img3 = bitmaps[2];
                rectSource1 = new Rect(img1.getWidth() / 4, 0, (img1.getWidth() / 4) * 3, img1.getHeight());
                rectDest1 = new Rect(0, 0, (width / 2) - margin, height);
                canvas.drawBitmap(img1, rectSource1, rectDest1, null);
                // img2 drops its left fifth and bottom fifth, and img3 drops its left fifth and
                // top fifth. The right-hand tiles therefore lose the edges that face the left tile
                // and each other.
                rectSource1.left = img2.getWidth() / 5;
                rectSource1.top = 0;
                rectSource1.right = img2.getWidth();
                rectSource1.bottom = (img2.getHeight() * 4) / 5;
                rectDest1.left = (width / 2) + margin;
                rectDest1.top = 0;
                rectDest1.right = width;
                rectDest1.bottom = (height / 2) - margin;
                canvas.drawBitmap(img2, rectSource1, rectDest1, null);
                rectSource1.left = img3.getWidth() / 5;
                rectSource1.top = img3.getHeight() / 5;
                rectSource1.right = img3.getWidth();
                rectSource1.bottom = img3.getHeight();
                rectDest1.left = (width / 2) + margin;
                rectDest1.top = (height / 2) + margin;
                rectDest1.right = width;
                rectDest1.bottom = height;
                canvas.drawBitmap(img3, rectSource1, rectDest1, null);
                break;
            default:
                int count = 0;
                for (Bitmap bitmap : bitmaps) {
                    int leftMargin = 0;
                    int topMargin = 0;
                    int rightMargin = 0;
                    int bottomMargin = 0;
                    int leftShift = 0;
                    int topShift = 0;
                    int rightShift = 0;
                    int bottomShift = 0;
                    // The column is count % 2 and the row is count / 2, so the fourth bitmap
                    // (count 3) starts at (width/2, height/2).
                    int startX = (count % 2) * width / 2;
                    int startY = (count / 2) * height / 2;
                    Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    Rect destRect = new Rect(startX, startY, startX + (width / 2), startY + (height / 2));
                    // crop the source on the side facing the center and leave a gap between the tiles
                    if (startX == 0) {
                        rightShift = shiftByPx;
                        rightMargin = margin;
                    } else {
                        leftShift = shiftByPx;
                        leftMargin = margin;
                    }
                    if (startY == 0) {
                        bottomShift = shiftByPx;
                        bottomMargin = margin;
                    } else {
                        topShift = shiftByPx;
                        topMargin = margin;
                    }
                    bitmapRect.left += leftShift;
                    bitmapRect.top += topShift;
                    bitmapRect.right -= rightShift;
                    bitmapRect.bottom -= bottomShift;
                    destRect.left += leftMargin;
                    destRect.top += topMargin;
                    destRect.right -= rightMargin;
                    destRect.bottom -= bottomMargin;
                    canvas.drawBitmap(bitmap, bitmapRect, destRect, null);
                    count++;
                }
                break;
        }
        // The circular variant passes half the output width to CircularImageView.getCroppedBitmap.
        if (makeCircle) {
            return CircularImageView.getCroppedBitmap(outputbitmap, width / 2);
        }
        return outputbitmap;
    }

    /**
     * Returns the raw EXIF orientation code, or 0 when the tag is absent or the file cannot be
     * read. rotateBitmap treats 0 as no change.
     */
    public static int getOrientation(String imagePath) {
        int orientation = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
            LogUtil.printStackTrace(e);
        }
        if (exif != null) {
            orientation = exif.getAttributeInt("Orientation", 0);
        }
        return orientation;
    }

    /**
     * Applies EXIF orientation codes 2 to 8, which are mirroring, a 180-degree turn, and 90-degree
     * turns with or without mirroring. Code 1 and every other value return the source itself. When
     * a new bitmap is made the source is recycled, so callers must use only the returned one. On
     * OutOfMemoryError null comes back and the source stays intact.
     */
    public static Bitmap rotateBitmap(Bitmap source, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case 1:
                return source;
            case 2:
                matrix.setScale(-1.0f, 1.0f);
                break;
            case 3:
                matrix.setRotate(180.0f);
                break;
            case 4:
                matrix.setRotate(180.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case 5:
                matrix.setRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case 6:
                matrix.setRotate(90.0f);
                break;
            case 7:
                matrix.setRotate(-90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case 8:
                matrix.setRotate(-90.0f);
                break;
            default:
                return source;
        }
        try {
            Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            source.recycle();
            return bmRotated;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * The options cache decoded images in memory and let the image loader apply EXIF orientation
     * itself.
     */
    public static DisplayImageOptions getDefaultOptions() {
        if (defaultOptions == null) {
            defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).build();
        }
        return defaultOptions;
    }

    /**
     * Darkens the color by scaling its HSV value to 70% while keeping hue and saturation, so a
     * color with V 1.0 gets V 0.7. HSVToColor(float[]) returns an opaque color, so any alpha in
     * primaryColor is dropped.
     */
    public static int getStatusBarColor(int primaryColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(primaryColor, hsv);
        hsv[2] = hsv[2] * 0.7f;
        return Color.HSVToColor(hsv);
    }
}
