/*
 * A CheckBox styled as a favorite star. Its check drawable follows the cached "color" value at
 * construction, each change of checked state plays the button sound, and its background is
 * cleared.
 */
package com.android.nmc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.android.manager.CacheManager;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BaseUtils;
import com.android.nmc.utils.BtnMusicUtils;

public class FavoriteStar extends CheckBox {

    private BtnMusicUtils btnMusic;
    public FavoriteStar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public FavoriteStar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FavoriteStar(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
    	// The drawable is chosen only here, so later color changes do not restyle an existing
    	// star. A value matching none of the three constants keeps the default CheckBox drawable.
    	int color = CacheManager.getInstance().getShare("color", 0);

		if (color == BaseConst.COLOR_BLUE) {
			setButtonDrawable(R.drawable.favorite_blue_selector);
		} else if (color == BaseConst.COLOR_GOLD) {
			setButtonDrawable(R.drawable.favorite_gold_selector);
		} else if (color == BaseConst.COLOR_RED) {
			setButtonDrawable(R.drawable.favorite_selector);
		}
		btnMusic = new BtnMusicUtils(context);
		// Runs whenever the checked state actually changes, whether from a tap or from setChecked
		// in code.
		setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				btnMusic.playMusic();
			}
		});
        int padding = 10;
        // BaseUtils.px2dip converts the 10 before it is used as padding on all four sides.
        padding = BaseUtils.px2dip(context, padding);
        setPadding(padding,padding,padding,padding);
        // Resource id 0 removes the background, so only the button drawable is drawn.
        setBackgroundResource(0);
    }
}
