package co.prisator.marcopolo.backend.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import co.prisator.hbmx.ColorFormat;
import co.prisator.hbmx.CropType;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.Image;
import co.prisator.hbmx.VideoConverterIntf;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.models.Video;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Helper static class to painting and modifying photo's and images.
 */

public class ImageUtils {


	private static final Logger Log = LoggerFactory.getLogger(ImageUtils.class);
	private static final int MAX_PHOTOS_ON_SCREEN;
	private static final int[] AVATAR_COLORS;

	private static LruCache<String, Bitmap> _userPhotoCache;
	private static LruCache<String, Bitmap> _conversationPhotoCache;
	private static LruCache<String, GifDrawable> _animatedGifCache;

	static {
		Point displayInches = MainApplication.getInstance().getDisplayInches();
		MAX_PHOTOS_ON_SCREEN = (displayInches.x+1)*(displayInches.y+2);
		Log.info("Setting image caches to " + MAX_PHOTOS_ON_SCREEN);
		_userPhotoCache = new LruCache<String, Bitmap>(MAX_PHOTOS_ON_SCREEN);
		_conversationPhotoCache = new LruCache<String, Bitmap>(MAX_PHOTOS_ON_SCREEN);
		_animatedGifCache = new LruCache<String, GifDrawable>(MAX_PHOTOS_ON_SCREEN) {
			@Override
			protected void entryRemoved(boolean evicted, String key, GifDrawable oldValue, GifDrawable newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);

				if (evicted) {
					oldValue.stop();
				}
			}
		};
		AVATAR_COLORS = new int[] {
				Color.parseColor("#f24841"),
				Color.parseColor("#febc2b"),
				Color.parseColor("#f2e03f"),
				Color.parseColor("#b0d619"),
				Color.parseColor("#38c0e7"),
				Color.parseColor("#b76ddc"),
		};
	}

	public static void stopAnimation() {
		for (GifDrawable drawable : _animatedGifCache.snapshot().values()) {
			drawable.stop();
		}
	}

	public static void startAnimation() {
		for (GifDrawable drawable : _animatedGifCache.snapshot().values()) {
			drawable.start();
		}
	}

	/**
	 * Accept a bitmap and paint over it a circle.
	 * @param bitmap The bitmap to turn into a circle
	 * @return The bitmap cropped to a circle. 
	 */
	public static Bitmap circleCropBitmap(Bitmap bitmap) {
		final BitmapShader shader = new BitmapShader(
				 bitmap, 
				 Shader.TileMode.CLAMP, 
				 Shader.TileMode.CLAMP
		);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		float dimen = Math.max(bitmap.getWidth(), bitmap.getHeight());
		float robust_radius = dimen / 2F;
		RectF rect = new RectF(
				0F,
				0F,
				dimen,
				dimen
		);		
        Bitmap output = Bitmap.createBitmap(
        		(int)dimen,
        		(int) dimen,
        		Bitmap.Config.ARGB_8888
        );	
        Canvas canvas = new Canvas(output);
        canvas.drawRoundRect(
    		rect,
    		robust_radius,
    		robust_radius,
    		paint
        );        
        bitmap.recycle();
        return output;	
	}

	/**
	 * Creates a Bitmap by constructing a full square painted the requested color. 
	 * @param width Width of the bitmap to paint
	 * @param height Height of the bitmap to paint
	 * @param color Color to paint the square
	 * @return The solid colored bitmap
	 */
	public static Bitmap paintSquare(
			int width,
			int height,
			int color
	) {
        Bitmap thumbnail = Bitmap.createBitmap(
        		width, 
        		height, 
        		Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(thumbnail);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(10);
        float left = 0;
        float top = 0;
        float right = width;
        float bottom = height;
        canvas.drawRect(
    		left,
    		top,
    		right,
    		bottom,
    		paint
        );      
        return thumbnail;
	}
	
	/**
	 * Paints a solid colored avatar to represent either a user or contact with
	 * the given name. The initials will be painted in white.
	 * @param initials Initials 
	 * @param colorID Color to paint the square 
	 * @return A paint of a square with text.
	 */
	public static Bitmap paintDefaultAvatar(
			String initials,
			int colorID
	) {
		float dimension = MainApplication.getInstance().getDisplaySize().x * 0.25F;
		int dimension_int = (int)dimension;
		int center = dimension_int / 2;
		
		Bitmap bitmap = paintSquare(
				dimension_int, 
				dimension_int, 
				lookupAvatarColor(colorID)
		);
        Canvas canvas = new Canvas(bitmap);	 
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5);
        paint.setAntiAlias(true);
        paint.setTextSize(dimension_int * 0.33F);
        canvas.drawText(
    		initials, 
    		center, 
    		dimension_int * 0.5F, 
    		paint
        );
        return bitmap;
	}	
	
	/**
	 * Returns a color palette used to paint the avatar's. 
	 * @param colorID Offset color ID into the array to request.
	 * @return The color to use
	 */
	public static int lookupAvatarColor(int colorID) {
		int offset = Math.abs(colorID) % AVATAR_COLORS.length;
		return AVATAR_COLORS[offset];
	}

	public static GifDrawable setConversationPhoto(
			ImageView imageView,
			Conversation conversation,
			Context context,
			boolean circle_crop
	) {
		GifDrawable gifDrawable = null;
		if (conversation.getIconID() != null && conversation.getIconDownloadState() == Conversation.IconDownloadState.COMPLETE) {
			String key = conversation.getIconID() + imageView.hashCode();
			gifDrawable = _animatedGifCache.get(key);

			if (gifDrawable == null) {
				try {
					gifDrawable = new GifDrawable(new File(conversation.getIconPath()));
					_animatedGifCache.put(key, gifDrawable);
				} catch (Throwable ignore) {
				}
			}

			if (gifDrawable != null) {
				gifDrawable.start();
				imageView.setImageDrawable(gifDrawable);
			} else {
				imageView.setImageURI(Uri.parse(conversation.getIconPath()));
			}
		} else {
			imageView.setImageBitmap(createPhotoBitmap(
					conversation,
					context,
					circle_crop
			));
		}

		return gifDrawable;
	}

	/**
	 * Shows the given animated GIF resource in the image view, reusing a cached
	 * drawable when one exists.
	 * @param imageView The view to show the GIF in
	 * @param resource the raw animated GIF resource to show
	 * @param resources Resources to load the GIF from
	 * @return The drawable shown, or null if it could not be loaded
	 */
	public static GifDrawable setGif(
			ImageView imageView,
			int resource,
			Resources resources
	) {
		String key = "" + resource + imageView.hashCode();
		GifDrawable gifDrawable = _animatedGifCache.get(key);

		if (gifDrawable == null) {
			try {
				gifDrawable = new GifDrawable(resources, resource);
				_animatedGifCache.put(key, gifDrawable);
			} catch (Throwable ignore) {
			}
		}

		if (gifDrawable != null) {
			gifDrawable.start();
			imageView.setImageDrawable(gifDrawable);
		} else {
			imageView.setImageDrawable(null);
		}

		return gifDrawable;
	}

	/**
	 * Creates a bitmap photo for the given conversation and applies circle cropping if
	 * flag is set.
	 * @param conversation Conversation to create the bitmap from
	 * @param context Application context
	 * @param circle_crop Flag to signal circle cropping
	 * @return A final generated photo
	 */
	public static Bitmap createPhotoBitmap(
			Conversation conversation,
			Context context,
			boolean circle_crop
	) {		
		String key = conversation.getID() + (circle_crop ? CIRCLE : "");		
		Bitmap bitmap = _conversationPhotoCache.get(key);
		if (bitmap == null) {
			int count = conversation.getUsers().size();			
			if (count == 1) {
				bitmap = createPhotoBitmap(
						conversation.getUsers().get(0),
						context,
						circle_crop
				);
			} else if (count == 0) {
				bitmap = createPhotoBitmap(
						ModelLibrary.getInstance().getUser(),
						context,
						circle_crop
				);
			} else {				
				// ++ is because group size includes self in the count.
				String sCount = "" + (count+1); 				
				bitmap = paintDefaultAvatar(
						sCount,
						conversation.getID()
				);
				if ( circle_crop )  {
					bitmap = circleCropBitmap( bitmap );
				}
				_conversationPhotoCache.put(key, bitmap);
			}			
		}
		return bitmap;
	}

	private final static String CIRCLE = "-circle";

	public static void clearCachedPhoto(Conversation conversation) {
		_conversationPhotoCache.remove("" + conversation.getID());
		_conversationPhotoCache.remove(conversation.getID() + CIRCLE);
	}
	
	/**
	 * Using the android contact information, looks up the contact thumbnail and
	 * loads it into a bitmap
	 * @param context Application context
	 * @param lookupkey The android contact identifier
	 * @return The bitmap of the image or null if not found
	 */
	public static Bitmap getContactBitmap(
			Context context,
			String lookupkey
	)  {
		Bitmap bitmap = null;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupkey);
			ContentResolver context_resolver = context.getContentResolver();
			InputStream stream = null;
			if (context_resolver != null) {
				stream = ContactsContract.Contacts.openContactPhotoInputStream(context_resolver, uri);
			}
			if (stream != null) {
				bitmap = BitmapFactory.decodeStream(stream);
			}
		} catch (Throwable error) {
			Log.error("Failed to get thumbnail for contact", error);
		}			
		return bitmap;
	}

	/**
	 * Creates a bitmap photo for the given user and applies circle cropping if
	 * flag is set.
	 * @param user User to create the bitmap from
	 * @param context Application context
	 * @param circle_crop Flag to signal circle cropping
	 * @return A final generated photo
	 */
	public static Bitmap createPhotoBitmap(
			User user,
			Context context,
			boolean circle_crop
	) {
		String key = user.getID() + (circle_crop ? CIRCLE : "");		
		Bitmap bitmap = _userPhotoCache.get(key);
		if (bitmap == null) {			
			// Try and dig up there thumbnail from their contact cards
			if (user.getDeviceContactID() != null) {
				bitmap = getContactBitmap(
						context,
						user.getDeviceContactID()
				);
			}
			if (bitmap == null ) {
				// If contact image cannot be found default to a solid colored square
				bitmap = paintDefaultAvatar(
						getTwoCharName(user.getFirstName(), user.getLastName()),
						user.getID()
				);
			}
			if ( circle_crop )  {
				bitmap = circleCropBitmap( bitmap );
			}
			_userPhotoCache.put(key, bitmap);
		}
		return bitmap;
	}	
	
	/**
	 * Generates a Two character string with automatic capitalization. This is used
	 * to generate the initials for painting avatar's.
	 * @param fname First name of the user
	 * @param lname Last name for the user
	 * @return Initial pairs of the first and last name initials
	 */
	public static String getTwoCharName(
			String fname,
			String lname
	) {
		String result = "";
		if (fname != null && fname.length() > 0 ) {
			result += "" + fname.substring(0, 1).toUpperCase(Locale.getDefault());
		}
		if (lname != null && lname.length() > 0 ) {
			result += "" + lname.substring(0, 1).toUpperCase(Locale.getDefault());
		}		
		return result;
	}
	
	public static boolean createThumbnail(Video video) throws IOException {
		boolean success;
       	
		Bitmap bmpThumbnail = null;
		try {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(video.getLocalPath());
			bmpThumbnail = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
			mmr.release();
		}
		catch (Throwable error)	{
			Log.warn("Failed to generate thumbnail using MediaMetadataRetriever", error);
		}
		if (bmpThumbnail == null) {
			// This is the fallback logic to get the thumbnail if the method above
			// failed.
        	bmpThumbnail = ThumbnailUtils.createVideoThumbnail(video.getLocalPath(),
        			MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
		}
        if (bmpThumbnail == null) { 
         	String message = "cannot generate thumbnail for: " + video.getLocalPath();;
           	Log.error(message, new Throwable(message));
           	success = false;
        } 
        else {
        	FileOutputStream out = new FileOutputStream(video.getThumbPath());
    	   	bmpThumbnail.compress(
	       		Bitmap.CompressFormat.JPEG,
	       		100,
	       		out
    	   	);
    	   	out.flush();
    	   	out.close();  
            success = true;
        }
        
        return success;
	}

	public static void extractGif(
			File videoFile,
			File targetGifFile,
			int durationMs,
			CropType cropType,
			int desiredWidth,
			int desiredHeight
	) {
		VideoConverterIntf videoConverterIntf = Hbmx.videoConverter(
				videoFile.getAbsolutePath(),
				targetGifFile.getAbsolutePath()
		);
		
		try {
			if (videoConverterIntf.convertToAnimatedGif(
					durationMs,
					cropType,
					desiredWidth,
					desiredHeight
			) != null) {
				throw new Throwable("ERROR - NEED TO CONVERT TO THROWABLE");
			}
		} catch (Throwable error) {
			Log.error("failed to create animated GIF", error);
		}
	}
	
	/**
	 * Converts an Android bitmap to a hbmx image.
	 * @param bitmap The bitmap to convert
	 * @return The converted image object
	 */
	public static Image toImage(final Bitmap bitmap) {
		int dimen = bitmap.getRowBytes() * bitmap.getHeight();
		ByteBuffer bitmap_buffer =  ByteBuffer.allocate(dimen);		
		bitmap.copyPixelsToBuffer(bitmap_buffer);		
		byte[] byteArray = new byte[ bitmap_buffer.array().length ];		
		bitmap_buffer.rewind();
		try {
		    bitmap_buffer.get(
		   		byteArray,
		   		0,
		   		byteArray.length
		    );		    
		}
		catch (BufferUnderflowException exception)	{
			Log.warn("Failed to get bytes from bitmap", exception);
		}
		return new Image(
				byteArray,
				bitmap.getWidth(),
				bitmap.getHeight(),
				ColorFormat.ARGB32BIT
		);
	}
}
