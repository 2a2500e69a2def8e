/*
 * Shows the SDK splash on a white background, then opens MainActivity and finishes itself.
 */
package com.torvalor.weiyou;

import android.content.Intent;
import android.graphics.Color;

import com.hitalk.cdk.HitalkSdkSplashActivity;

public class SplashActivity extends HitalkSdkSplashActivity{



	@Override
	public int getBackgroundColor() {
		return Color.WHITE;
	}



	@Override
	public void onSplashStop() {
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}


}
