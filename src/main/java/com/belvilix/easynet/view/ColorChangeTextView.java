/*
 * Text view that shows an integer and colours it by value: below 60 a settable colour that starts
 * as a resource green, 60 to 89 orange, 90 and up red.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.util.AttributeSet;

import com.belvilix.easynet.R;

/**
 * 颜色可变的textview
 * 
 */
public class ColorChangeTextView extends CustomTextView {
	
	private int typeColor = getResources().getColor(R.color.process_info_green);


	

	public ColorChangeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Only affects later setNumberText calls; the current text colour is not repainted.
	 */
	public void setTypeColor(int color){
		typeColor = color;
	}

	public void setNumberText(int num) {
		// 0-59 :默认绿色
		if (num < 60) {
			setTextColor(typeColor);
		} else if (num < 90) { // 60-89 橘黄
			setTextColor(0xFFF5A623);

		} else { // 90及以上 红色
			setTextColor(0xFFF55223);

		}

		setText(String.valueOf(num));

	}
	
	

}
