/*
 * The "type" intent extra chooses which info screen to show: 1 is the in-app purchase view, 2 is
 * the detail view that closes on tap, 3 is the promotion and 4 is the equalizer info opened from
 * EQSetActivity. Any other value sets no layout. The type is also kept so that leaving the
 * promotion with Back opens the guide.
 */
package com.belnefen.xtzplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.xtz.player.R;

public class InfoActivity extends Activity implements View.OnClickListener{
	
	private int type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(BelnefenApplication.currentTheme);
		// If the extra is missing, type is -1, no case matches and no content view is set.
		type = getIntent().getIntExtra("type", -1);
		
		switch(type) {
		case 1:
			setContentView(R.layout.info_view_inapp);
			findViewById(R.id.inapp_info_layout);
			
			ImageView billButton = (ImageView) findViewById(R.id.inapp_bill_btn);
			billButton.setOnClickListener(this);
			if(BelnefenApplication.currentTheme == R.style.DarkTheme)
				billButton.setBackground(this.getResources().getDrawable(R.drawable.inapp_button_selector_dark));
			else
				billButton.setBackground(this.getResources().getDrawable(R.drawable.inapp_button_selector));
			
			ImageView dctLogo = (ImageView) this.findViewById(R.id.dct_logo_img);
			// SRC_ATOP keeps the logo's shape but paints all of its opaque pixels white.
			dctLogo.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			break;
		case 2:
			setContentView(R.layout.info_view_detail);
			View detailView = findViewById(R.id.detail_info_layout);
			
			ImageView imgView = (ImageView) this.findViewById(R.id.dct_logo_img);
			imgView.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			
			detailView.setOnClickListener(new InfoFinishListener(this));
			break;
		case 3:
			setContentView(R.layout.activity_promotion);
			View promoLayout = this.findViewById(R.id.promotion_top);
			// Alpha 30 out of 255 leaves the promotion background mostly transparent.
			promoLayout.getBackground().setAlpha(30);
			
			Button acceptBtn = (Button) this.findViewById(R.id.promotion_btn);
			acceptBtn.setOnClickListener(new PromotionListener(this));
			break;
		case 4:
			setContentView(R.layout.info_view_eq);
			findViewById(R.id.eq_info_layout);
			break;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override    
	protected void onStop() {        
		super.onStop();
				
    }    
	
	@Override    
	protected void onDestroy() {        
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
	}
	
	@Override
	public void onBackPressed() {
		// the promotion screen leads on to the guide
		if(type == 3) {
			Intent intent = new Intent(this, GuideActivity.class);
			this.startActivity(intent);
		}
		
		// The guide is started before super finishes this activity, so the guide appears instead
		// of the screen underneath.
		super.onBackPressed();
	}
}
