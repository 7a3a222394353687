/*
 * Shows one avatar or several avatars merged into a single picture for the parties of an
 * EventStream. setImageDrawable(EventStream) calls loadImages to build one avatar Drawable per
 * stream party, and a single result is shown as it is. Two, three or four results go to
 * getCombinedBitmap, which turns them into bitmaps via ContactDrawable.drawableToBitmap and lays
 * them out with one of the mergeBitmaps overloads on a square ARGB_8888 canvas of Units.dp(40).
 * Every placement goes through drawBitmap, which draws with no Paint.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.Units;

public class MultiImageView extends AppCompatImageView {
    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null stream leaves the current image unchanged, and the drawable count follows
     * getStreamPartyCount.
     */
    public void setImageDrawable(EventStream dataStream) {
        if (dataStream != null) {
            Drawable[] drawables = loadImages(dataStream);

            if (drawables.length == 1) {
                setImageDrawable(drawables[0]);
            } else {
                Bitmap bitmap = getCombinedBitmap(drawables);
                setImageBitmap(bitmap);

            }

        }
    }

    public Bitmap getCombinedBitmap(Drawable[] images) {
        // All tile sizes and offsets below are measured against this dp(40) square.
        Bitmap combinedImage = Bitmap.createBitmap(Units.dp(40.0f),  Units.dp(40.0f), Bitmap.Config.ARGB_8888);
        int width = Units.dp(23.0f);
        int height = Units.dp(23.0f);
        Canvas canvas = new Canvas(combinedImage);
        switch (images.length) {

            // Two tiles of dp(23) at (0,0) and (16,16). The second spans 16 to 39 and overlaps the
            // first by 7 on each axis, and it is drawn over it.
            case 2:
                mergeBitmaps(canvas, ContactDrawable.drawableToBitmap(images[0], width, height),
                        ContactDrawable.drawableToBitmap(images[1], width, height));
                break;
            // The first two tiles are dp(21) and the third is dp(20), so the third tile, placed at
            // x = dp(20), ends exactly at the canvas edge.
            case 3:
                int smallerWidth = Units.dp(21.0f);
                int smallerHeight = Units.dp(21.0f);
                int smallestWidth = Units.dp(20.0f);
                int smallestHeight = Units.dp(20.0f);

                mergeBitmaps(canvas, ContactDrawable.drawableToBitmap(images[0], smallerWidth, smallerHeight),
                        ContactDrawable.drawableToBitmap(images[1], smallerWidth, smallerHeight),
                        ContactDrawable.drawableToBitmap(images[2], smallestWidth, smallestHeight));
                break;
            // Four or more drawables form a 2×2 grid of dp(20) tiles that fills the dp(40) square,
            // and any drawable past the fourth is not drawn.
            default:
                width = height = Units.dp(20.0f);
                mergeBitmaps(canvas, ContactDrawable.drawableToBitmap(images[0], width, height),
                        ContactDrawable.drawableToBitmap(images[1], width, height),
                        ContactDrawable.drawableToBitmap(images[2], width, height),
                        ContactDrawable.drawableToBitmap(images[3], width, height));
                break;
        }
        return combinedImage;
    }

    private void mergeBitmaps(Canvas canvas, Bitmap image1, Bitmap image2) {
        drawBitmap(canvas, image1, 0, 0);
        drawBitmap(canvas, image2, Units.dp(16.0f), Units.dp(16.0f));
    }

    private void mergeBitmaps(Canvas canvas, Bitmap image1, Bitmap image2, Bitmap image3) {
        // The first tile is shifted right by half its own pixel width to center it over the two
        // lower tiles. With a 21-pixel tile, left = 10.
        drawBitmap(canvas, image1, image1.getWidth() / 2, 0);
        drawBitmap(canvas, image2, 0, Units.dp(18.0f));
        drawBitmap(canvas, image3, Units.dp(20.0f), Units.dp(19.0f));
    }

    private void mergeBitmaps(Canvas canvas, Bitmap image1, Bitmap image2, Bitmap image3, Bitmap image4) {
        drawBitmap(canvas, image1, 0, 0);
        // Grid offsets come from the actual bitmap sizes, not from the requested dp values.
        drawBitmap(canvas, image2, image1.getWidth(), 0);
        drawBitmap(canvas, image3, 0, image2.getHeight());
        drawBitmap(canvas, image4, image2.getWidth(), image2.getHeight());
    }

    private void drawBitmap(Canvas canvas, Bitmap bitmap, int left, int top) {
        canvas.drawBitmap(bitmap, left, top, null);
    }

    private Drawable[] loadImages(EventStream dataStream) {
        // One slot per party, in the stream's party order.
        Drawable[] bitmaps = new Drawable[dataStream.getStreamPartyCount()];
        for (int i = 0; i < dataStream.getStreamPartyCount(); i++) {
            bitmaps[i] = DrawableUtil.getAvatarDrawableForParty(dataStream.getStreamParty(i));
        }
        return bitmaps;
    }
}
