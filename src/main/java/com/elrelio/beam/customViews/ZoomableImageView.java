/*
 * Shows a bitmap decoded from a file and lets the user pinch-zoom, pan, double-tap to switch zoom,
 * and swipe sideways to the previous or next image of an album. All transforms go through one
 * shared Matrix: onMeasure fits and centers the image and computes the content size and pan
 * limits, the scale listener changes zoom and clamps translation, and the touch listener pans
 * inside those limits and detects taps and swipes. Album order comes from a JSON object stored
 * under "image catalog" in the default SharedPreferences, mapping an album name to comma-separated
 * file names. loadImage must run first, since it sets the catalog, current index and decode size
 * that swipes use.
 */
package com.elrelio.beam.customViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import app.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoomableImageView extends ImageView {

	Context context;
    /**
     * The one transform shared by touch, scale, double-tap and measure code; values 2 and 5 of it
     * are the x and y translation.
     */
    Matrix matrix = new Matrix();
    int touchMode = 0; // 0 - idle, 1 - single touch, 2 - two-finger touch
    PointF lastTouch = new PointF();
    PointF downTouch = new PointF();
    /**
     * zoom is relative to the fitted size set in onMeasure, so minZoom 1 means fitted. Panning
     * keeps x translation between -maxTransX and 0 and y between -maxTransY and 0; contentWidth
     * and contentHeight are the fitted image size in view pixels.
     */
    float minZoom = 1, maxZoom = 4, imageWidth, imageHeight, viewWidth, viewHeight,
    		zoom = 1, maxTransX, maxTransY, contentWidth, contentHeight;
    ScaleGestureDetector scaleDetector;
    float[] matrixValues;
    GestureDetector gestureDetector;
    boolean enabled = true;

    /**
     * Margins on each side of the fitted, centered image.
     */
    float offsetX, offsetY;
    int targetWidth, targetHeight;
    
	String currentName;
    String[] catalog = null;
    /**
     * -1 means the current file was not found in the catalog, which blocks swipes to the next
     * image.
     */
    int catalogIndex = -1;
    String catalogKey = null;
    boolean fullAlbum;

    public ZoomableImageView(Context context, AttributeSet attrSet) {
	    super(context, attrSet);
	    // Needed so performClick on a tap reaches click listeners.
	    super.setClickable(true);
	    this.context = context; 
	    scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	    gestureDetector = new GestureDetector(context, new DoubleTapListener());
	    matrix.setTranslate(1f, 1f);
	    matrixValues = new float[9];
	    setImageMatrix(matrix);
	    setScaleType(ScaleType.MATRIX);
    
	    setOnTouchListener(new OnTouchListener() {
	
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // Both detectors see each event first, so the scale listener can set touchMode to
		        // 2 before the switch below runs.
		        scaleDetector.onTouchEvent(event);
		        gestureDetector.onTouchEvent(event);
		
		        matrix.getValues(matrixValues);
		        float x = matrixValues[2];
		        float y = matrixValues[5];
		        PointF curr = new PointF(event.getX(), event.getY());
		
		        switch (event.getActionMasked()) {
		        case MotionEvent.ACTION_DOWN:
			        lastTouch.set(event.getX(), event.getY());
			        downTouch.set(lastTouch);
			        touchMode = 1;
			        break;
		
			    case MotionEvent.ACTION_POINTER_DOWN:
			        lastTouch.set(event.getX(), event.getY());
			        downTouch.set(lastTouch);
			        touchMode = 2;
			        break;
			
			    case MotionEvent.ACTION_MOVE:
			        //if pinch don't allow panning in a specific axis if the image fits within the view
			        if ((touchMode == 2 || (touchMode == 1 && zoom > minZoom))) {
			        	float deltaX = curr.x - lastTouch.x;
			        	float deltaY = curr.y - lastTouch.y;
			            // Example: view 1000x800, content 1000x500 with offsetY 150, at zoom 2
			            // gives maxTransX 1000 and maxTransY 200; if x is -900 and deltaX -200, x
			            // plus deltaX is -1100, below -1000, so deltaX becomes -100 and x stops at
			            // -1000.
			            float scaleWidth = Math.round(contentWidth * zoom);
			            float scaleHeight = Math.round(contentHeight * zoom);
				
			            // When the scaled image is narrower than the view, horizontal movement is
			            // dropped and only vertical pan is clamped.
			            if (scaleWidth < viewWidth) {
				
			                deltaX = 0;
			                if (y + deltaY > 0)
			                    deltaY = -y;
			                else if (y + deltaY < -maxTransY)
			                    deltaY = -(y + maxTransY);
				
			            } else{
				
			                if (scaleHeight < viewHeight){
			                    deltaY = 0;
			                    if (x + deltaX > 0)
			                        deltaX = -x;
			                    else if (x + deltaX < -maxTransX)
			                        deltaX = -(x + maxTransX);
			                }else{
			                    if (x + deltaX > 0)
			                        deltaX = -x;
			                    else if (x + deltaX < -maxTransX)
			                        deltaX = -(x + maxTransX);
				
			                    if (y + deltaY > 0)
			                        deltaY = -y;
			                    else if (y + deltaY < -maxTransY)
			                        deltaY = -(y + maxTransY);
			                }
			            }
			            matrix.postTranslate(deltaX, deltaY);
			            // Updated only when a pan was applied, so each delta is measured from the
			            // last applied point.
			            lastTouch.set(curr.x, curr.y);
			
			        }
			        break;
			
			    case MotionEvent.ACTION_UP:
			        touchMode = 0;
			        int dx = (int) Math.abs(curr.x - downTouch.x);
			        int dy = (int) Math.abs(curr.y - downTouch.y);
			        // Less than 3 px of travel on both axes counts as a tap.
			        if (dx < 3 && dy < 3) {
			            performClick();
			            break;
			        }
			
			        // A horizontal drag longer than half the view width is a swipe; moving right
			        // goes to the previous image, moving left to the next.
			        if (dx > viewWidth / 2) {
			            // Check if loading successful
			            // Skip over items that aren't in the album
			
			            if (curr.x > downTouch.x) {
	                        if (catalog == null || catalogIndex <= 0)
	                            break;
	
		                    String fileName = null;
		                    int prev = catalogIndex;
	                        // Walks backward past names whose file resolvePath cannot find,
	                        // stopping at index 0; the index moves only if loading succeeds.
	                        do {
				                fileName = resolvePath(catalog[--prev]);
			                }while (fileName == null && prev > 0);
	
			                if (fileName != null) {
				                if (loadFromAlbum(catalog[prev]))
				                    catalogIndex = prev;
			                }
				
			            }else {
	                        // No next image when there is no catalog, the current image is last,
	                        // or it was not found in the catalog.
	                        if (catalog == null || catalogIndex >= catalog.length - 1 || catalogIndex == -1)
		                        break;
	
		                    String fileName = null;
		                    int next = catalogIndex;
	                        // Walks forward past missing files, stopping at the last index.
	                        do {
						        fileName = resolvePath(catalog[++next]);
					        }while (fileName == null && next < catalog.length - 1);

	                        if (fileName != null) { 
		                        if (loadFromAlbum(catalog[next]))
		                            catalogIndex = next;
	                        }
	                    }
			        }
			        break;

				case MotionEvent.ACTION_POINTER_UP:
					touchMode = 0;
					break;

		        }
		
		        // The matrix is applied after every event, even when it did not change.
		        setImageMatrix(matrix);
		        invalidate();
		
		        return true; // indicate event was handled
		    }
	    });

    }

    /**
     * Returns the first existing path of the album folder under the app's external files dir and
     * the beam folder in shared external storage, or null when neither exists.
     */
    String resolvePath(String fileName) {

        String path = context.getExternalFilesDir(null) + "/beam/album/" + fileName;
		File check = new File(path);
		if (!check.exists()) {
			path = Environment.getExternalStorageDirectory() + "/beam/" + fileName;
			check = new File(path);
		}
		return (check.exists()) ? path : null;
	}

	/**
	 * Resets the index, reads the album's file list, finds the given file's index by name, then
	 * shows the file from the path as given.
	 */
	public boolean loadImage(String fileName, String albumName, boolean isFullAlbum, int width, int height) {
        fullAlbum = isFullAlbum;
        catalogKey = albumName;
        targetWidth = width;
        targetHeight = height;
        catalogIndex = -1;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (pref.contains("image catalog")) {
			try {
				JSONObject object = new JSONObject(pref.getString("image catalog", ""));
				// catalog is replaced only when the album key is present; a JSON error is caught
				// and leaves it as it was.
				if (object.has(catalogKey))
                    catalog = object.getString(catalogKey).split(",");
                
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (catalog != null) {
			for (int i = 0; i < catalog.length; i++) {
				// Only the name part of the path is compared; if a name repeats, the last match
				// wins.
				if (new File(fileName).getName().equals(catalog[i]))
					catalogIndex = i;
			}
		}

        return showFile(fileName);
	}


	/**
	 * Uses the same two-folder lookup as resolvePath and returns false when the file exists in
	 * neither.
	 */
	boolean loadFromAlbum(String fileName) {

		boolean success = false;
		String path = context.getExternalFilesDir(null) + "/beam/album/" + fileName;
		File check = new File(path);
		if (!check.exists()) {
			path = Environment.getExternalStorageDirectory() + "/beam/" + fileName;
			check = new File(path);
		}

        if (check.exists()) {
            currentName = fileName;
	        success = showFile(path);
        }

		return success;
	}

	/**
	 * Decodes the file sampled to the target size, rotates it for EXIF 90 or 270, replaces the old
	 * bitmap, and falls back to a smaller copy on OutOfMemoryError. Returns false only when the
	 * file cannot be opened or decoding gives null.
	 */
	boolean showFile(String path) {

		File file = new File(path);
		Bitmap bmsrc = null;
		try {
			bmsrc = AppUtils.decodeSampledStream(new FileInputStream(file), targetWidth, targetHeight);
			if (bmsrc == null)
				return false;
		}catch(FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

        // If EXIF cannot be read, orientation stays 0 and the bitmap is left unrotated, as for any
        // value other than 90 and 270.
        int orientation = 0;
        try {
        	orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
	        e.printStackTrace();
        }

        if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270){
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                matrix.postRotate(90);
            else
                matrix.postRotate(270);
            // Returns a rotated, filtered copy, so width and height swap for these two angles.
            bmsrc = Bitmap.createBitmap(bmsrc, 0, 0, bmsrc.getWidth(), bmsrc.getHeight(), matrix, true);
        }

        Drawable oldImg = getDrawable();
        // The view treats the shown bitmap as its own and recycles it before setting the new one.
        if (oldImg instanceof BitmapDrawable)
            ((BitmapDrawable)oldImg).getBitmap().recycle();

	    try {
		    setImageBitmap(bmsrc);
	    } catch(OutOfMemoryError e) {
		    e.printStackTrace();
		    // Example: a 4000x3000 bitmap with target 1000x1000 gives ratios 4 and 3, so denom is
		    // 4 and the copy is 1000x750.
		    float ratioWidth = (float) bmsrc.getWidth() / targetWidth;
		    float ratioHeight = (float) bmsrc.getHeight() / targetHeight;
		    float denom = 1F;
		    if (ratioWidth > ratioHeight)
			    denom = ratioWidth > 0 ? ratioWidth : ratioHeight;
		    else
			    denom = ratioWidth > 0 ? ratioHeight : ratioWidth;
		    if (denom == 0)
			    denom = 1F;
		    bmsrc = Bitmap.createScaledBitmap(bmsrc, (int)(bmsrc.getWidth()/denom), (int)(bmsrc.getHeight()/denom), false);
		    setImageBitmap(bmsrc);
	    }
	    currentName = file.getName();

		return true;


	}

    /**
     * Records the bitmap size that onMeasure and double-tap use for fitting; b must not be null.
     */
    @Override
    public void setImageBitmap(Bitmap b){
        super.setImageBitmap(b);
        imageWidth = b.getWidth();
        imageHeight = b.getHeight();
    }

    /**
     * Caps pinch zoom only; double-tap zoom does not read it.
     */
    public void setMaxZoom(float x){
        maxZoom = x;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector){
            touchMode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector){

            // Example: zoom 3.5 and factor 1.5 give 5.25, above maxZoom 4, so zoom becomes 4 and
            // the factor becomes 4 / 3.5, about 1.14, scaling only up to the limit.
            float mScaleFactor = detector.getScaleFactor();
            float origScale = zoom;
            zoom *= mScaleFactor;

            if (zoom > maxZoom){
                zoom = maxZoom;
                mScaleFactor = maxZoom / origScale;
            }else if (zoom < minZoom){
                zoom = minZoom;
                mScaleFactor = minZoom/origScale;
            }
            // Pan limits: scaled view size minus view size minus the scaled margins on both sides.
            maxTransX = viewWidth * zoom - viewWidth - 2 * offsetX * zoom;
            maxTransY = viewHeight * zoom - viewHeight - 2 * offsetY * zoom;

            // While the content still fits on either axis, scaling is around the view center; on
            // zoom-out only the overflowing axis is clamped back inside its limits.
            if (contentWidth * zoom <= viewWidth || contentHeight * zoom <= viewHeight){
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth/2, viewHeight/2);
                if (mScaleFactor < 1){
                    matrix.getValues(matrixValues);
                    float x = matrixValues[2];
                    float y = matrixValues[5];
                    if (mScaleFactor < 1){
                        if (Math.round(contentWidth * zoom) < viewWidth){
                            if (y < -maxTransY)
                                matrix.postTranslate(0, -(y + maxTransY));
                            else if (y > 0)
                                matrix.postTranslate(0, -y);
                        }else{
                            if (x < -maxTransX)
                                matrix.postTranslate(-(x + maxTransX), 0);
                            else if (x > 0)
                                matrix.postTranslate(-x, 0);
                        }
                    }
                }
            }else{
                // With both axes overflowing, scaling follows the gesture focus, and a zoom-out
                // clamps both axes.
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                matrix.getValues(matrixValues);
                float x = matrixValues[2];
                float y = matrixValues[5];
                if (mScaleFactor < 1){
                    if (x < -maxTransX)
                        matrix.postTranslate(-(x + maxTransX), 0);
                    else if (x > 0)
                        matrix.postTranslate(-x, 0);
                    if (y < -maxTransY)
                        matrix.postTranslate(0, -(y + maxTransY));
                    else if (y > 0)
                        matrix.postTranslate(0, -y);
                }
            }
            return true;
        }
    }
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener{
        /**
         * From the fitted state, the matrix is set to the bitmap's own size, centered: image
         * 2000x1000 in view 1000x800 gives zoom max(2, 1.25) = 2 and translation (-500, -100).
         * Otherwise it returns to the fitted layout that onMeasure builds.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event){
            if(zoom == 1){
                zoom = Math.max(imageWidth/viewWidth, imageHeight/viewHeight);
                float xOff = (viewWidth - imageWidth)/2;
                float yOff = (viewHeight - imageHeight)/2;
                maxTransX = viewWidth * zoom - viewWidth - 2 * offsetX * zoom;
                maxTransY = viewHeight * zoom - viewHeight - 2 * offsetY * zoom;
                matrix.setScale(1, 1);
                //center image
                matrix.setTranslate(xOff, yOff);
                setImageMatrix(matrix);
            }else{
                zoom = 1;
                float scaleFactor = Math.min(viewWidth/imageWidth, viewHeight/imageHeight);
                maxTransX = viewWidth * zoom - viewWidth - 2 * offsetX * zoom;
                maxTransY = viewHeight * zoom - viewHeight - 2 * offsetY * zoom;
                matrix.setScale(scaleFactor, scaleFactor);
                //center image
                matrix.postTranslate(offsetX, offsetY);
                setImageMatrix(matrix);
            }
            return true;
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event){
            return true;
        }
        @Override
        public void onLongPress(MotionEvent event){

        }
    }

	/**
	 * Every measure pass refits and recenters the image and resets zoom to 1, dropping any zoom or
	 * pan.
	 */
	@Override
    protected void onMeasure(int widthSpec, int heightSpec){
        super.onMeasure(widthSpec, heightSpec);
        viewWidth = MeasureSpec.getSize(widthSpec);
        viewHeight = MeasureSpec.getSize(heightSpec);

        // Example: view 1000x800 and image 2000x1000 give scale min(0.5, 0.8) = 0.5, a 1000x500
        // fit, offsetX 0 and offsetY 150.
        float scaleFactor = Math.min(viewWidth/imageWidth, viewHeight/imageHeight);
        // setScale replaces the matrix, so the centering translation below is added after the
        // scale.
        matrix.setScale(scaleFactor, scaleFactor);
        setImageMatrix(matrix);
        zoom = 1;
        //center image
        offsetX = viewWidth - scaleFactor * imageWidth;
        offsetY = viewHeight - scaleFactor * imageHeight;
        offsetY/=2;
        offsetX/=2;
        matrix.postTranslate(offsetX, offsetY);

        contentWidth = viewWidth - 2 * offsetX;
        contentHeight = viewHeight - 2 * offsetY;
        maxTransX = viewWidth * zoom - viewWidth - 2 * offsetX * zoom;
        maxTransY = viewHeight * zoom - viewHeight - 2 * offsetY * zoom;
        setImageMatrix(matrix);
    }



}
