// Stand-in for Vuforia's ImageTargets sample activity (the AR camera), written for this project:
// a plain screen saying that the AR camera isn't available here.
package com.qualcomm.vuforia.samples230.VuforiaSamples.app.ImageTargets;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ImageTargets extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Vuforia's sample starts camera and target tracking here; this doesn't.
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText("AR 扫描（Vuforia 相机的替身）：此环境中没有 AR 相机。");
		setContentView(text);
	}
}
