/*
 * Builds one labelled row for call details: it inflates a title, an optional separator and two
 * value views, then reads XML attributes once to set the title and pick whether the text or the
 * image value shows. Callers fill in the shown value afterwards through the setters, and nothing
 * changes the type later.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

public class CallInfoItem extends RelativeLayout {

	private TextView mTitleView;
	private TextView mInfoView;
	private ImageView mInfoGraphicView;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_GRAPHIC =2;
	private int mType;
	
	/**
	 * The child views must be found before init runs, because init sets their text and visibility.
	 */
	public CallInfoItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.call_info_item, this);
		mTitleView = findViewById(R.id.info_title);
		mInfoView = findViewById(R.id.info_view);
		mInfoGraphicView = findViewById(R.id.info_graphic);
		
		init(attrs);
	}
	
	private void init(AttributeSet aAttrs) {
		TypedArray a = getContext().obtainStyledAttributes(aAttrs, R.styleable.CallInfo);
		
		// A missing attribute gives text mode, and a value other than 1 or 2 hides both value
		// views.
		mType = a.getInt(R.styleable.CallInfo_infoType, TYPE_TEXT);
		if(a.getBoolean(R.styleable.CallInfo_hideSeparator, false)) {
			findViewById(R.id.separator).setVisibility(View.GONE);
		}
		
		mTitleView.setText(a.getString(R.styleable.CallInfo_textTitle));
		
		//Make sure only one view is visible at a time
		mInfoGraphicView.setVisibility((mType == TYPE_GRAPHIC) ? View.VISIBLE : View.GONE);
		mInfoView.setVisibility((mType == TYPE_TEXT) ? View.VISIBLE : View.GONE);
		
		a.recycle();
	}
	
	public void setInfoText(String aTxt) {
		mInfoView.setText(aTxt);
	}
	
	
	public void setInfoContentDescription(String aInput) {
		mInfoView.setContentDescription(aInput);
	}
	
	public void setInfoDrawable(int aResId, String aContentDescription) {
		mInfoGraphicView.setImageResource(aResId);
		mInfoGraphicView.setContentDescription(aContentDescription);
		// Links the title to the image for accessibility, so the title is read as the image's
		// label.
		mTitleView.setLabelFor(R.id.info_graphic);
	}
	
}
