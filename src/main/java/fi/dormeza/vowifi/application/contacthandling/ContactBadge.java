/*
 * Fills a list row's avatar slot, which holds an image view and a text view of which only one is
 * shown at a time. A contact with a photo URI gets its picture decoded and scaled into a rounded
 * drawable; otherwise it gets text from ContactUtils.formatNameForPhoto on a default-coloured
 * oval, or a person icon on the primary colour when that text is empty.
 */
package fi.dormeza.vowifi.application.contacthandling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.utils.RoundedRectBitmapDrawable;

import java.io.InputStream;

public class ContactBadge {
	private static final String DLOG_TAG= "ContactBadge";

	private final AppCompatTextView mBadgeText;
	private final AppCompatImageView mBadgeIcon;
	private final Context mContext;
	private final int mAvatarSize;

	public ContactBadge(View v,Context ctx) {
		super();
		mBadgeText= v.findViewById(R.id.list_contact_badge_text);
		mBadgeIcon= v.findViewById(R.id.list_contact_badge_image);
		mContext= ctx;
		// Read once so every decoded photo is scaled to the same square pixel size.
		mAvatarSize= mContext.getResources().getDimensionPixelSize(R.dimen.avatar_icon_size);
	}

	public void setBadgeFromContact(final Contact c) {
		if (c.hasPhoto()) {
			setBadgeImage(c.getContactUri());
		} else {
			final String txt= ContactUtils.formatNameForPhoto(c);
			if (txt.isEmpty()) {
				setBadgeImage(R.drawable.ic_person_white_24px, R.color.primary);
			} else {
				setBadgeText(txt);
			}
		}
	}

	/**
	 * Shows any drawable resource centered on an oval filled with the given colour resource.
	 */
	public void setBadgeImage(int imageRes, int colorId) {
		ShapeDrawable background= new ShapeDrawable(new OvalShape());
		background.getPaint().setColor(ContextCompat.getColor(mContext, colorId));
		prepareImageWithScaleAndBg(background,ImageView.ScaleType.CENTER);
		mBadgeIcon.setImageResource(imageRes);
	}
	private void setBadgeImage(Uri uri) {
		// The old image is cleared before loading so a failed load leaves the icon empty instead
		// of showing the previous picture.
		prepareImageWithScaleAndBg(null,ImageView.ScaleType.FIT_XY);
		mBadgeIcon.setImageDrawable(null);

		InputStream avatarDataStream = null;
		try {
			avatarDataStream = ContactUtils.getPhotoStream(mContext.getContentResolver(), uri);
			Bitmap bm = BitmapFactory.decodeStream(avatarDataStream);
			// Both sides are scaled to mAvatarSize, so a non-square photo is stretched to a
			// square.
			bm = Bitmap.createScaledBitmap(bm, mAvatarSize, mAvatarSize, true);

			mBadgeIcon.setImageDrawable(new RoundedRectBitmapDrawable(bm, 0.5f, 0, true));
		} catch (OutOfMemoryError oom) {
			Log.e(DLOG_TAG,"setImage OOM",oom);
		} catch (Exception e) {
			Log.e(DLOG_TAG,"setImage",e);
		} finally {
			// The stream is closed on every path, including after a failed decode.
			if (avatarDataStream != null) {
				try {
					avatarDataStream.close();
				} catch (Exception e) {
					Log.e(DLOG_TAG,"setImage closing",e);
				}
			}
		}
	}
	private void setBadgeText(String text) {
		ShapeDrawable background= new ShapeDrawable(new OvalShape());
		background.getPaint().setColor(ContextCompat.getColor(mContext, R.color.default_avatar_background));
		prepareTextWithBg(background);
		mBadgeText.setText(text);
	}

	/**
	 * Switches the slot to image mode: the text is emptied and hidden so it cannot show through.
	 */
	private void prepareImageWithScaleAndBg(@Nullable Drawable bg, ImageView.ScaleType scaleType) {
		mBadgeIcon.setBackground(bg);
		mBadgeIcon.setScaleType(scaleType);
		mBadgeIcon.setVisibility(View.VISIBLE);

		mBadgeText.setText("");
		mBadgeText.setBackground(null);
		mBadgeText.setVisibility(View.GONE);
	}
	private void prepareTextWithBg(@Nullable Drawable bg) {
		mBadgeIcon.setBackground(null);
		// Both the resource and the drawable are cleared so no image remains while the view is
		// hidden.
		mBadgeIcon.setImageResource(0);
		mBadgeIcon.setImageDrawable(null);
		mBadgeIcon.setVisibility(View.GONE);

		mBadgeText.setText("");
		mBadgeText.setBackground(bg);
		mBadgeText.setVisibility(View.VISIBLE);
	}

}
