// Stands in for the Facebook SDK's com.facebook.widget.ProfilePictureView: a plain view that draws a
// placeholder (a grey disc, or a square when not cropped) while it has a profile id, and nothing otherwise.
package com.facebook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {
	private final Paint _paint;
	private boolean _cropped;
	private String _profileId;

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paint.setColor(Color.LTGRAY);
	}

	public void setCropped(boolean cropped) {
		_cropped = cropped;
		invalidate();
	}

	/**
	 * No picture is downloaded for the id here, unlike the SDK's view, which fetches it; the
	 * placeholder is only redrawn.
	 */
	public void setProfileId(String profileId) {
		_profileId = profileId;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(_profileId == null) {
			return;
		}
		float size = Math.min(getWidth(), getHeight());
		if(_cropped) {
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, _paint);
		}
		else canvas.drawRect(0, 0, getWidth(), getHeight(), _paint);
	}
}
