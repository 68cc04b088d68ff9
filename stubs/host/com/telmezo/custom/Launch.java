// Stands in for a device starting the app from its launcher icon: the API stand-in runs on this
// machine, LaunchActivity starts under Robolectric with the real Application, and the main screen
// is printed and drawn to target/main-screen.png. Run with `mvn -q test -Dtest=Launch`.
package com.telmezo.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.api.resources.Episode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Native graphics mode makes Robolectric's Canvas really draw, so the saved PNG holds the drawn
 * screen and not a blank bitmap.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTest {
	
	@Test
	public void start() throws Exception {
		MainActivity main = launchMain();
		final View frame = main.findViewById(R.id.main_frame);
		
		// The show screen loads its episodes from the API
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = _findList(frame);
				return list != null && list.getAdapter() != null && !list.getAdapter().isEmpty();
			}
		});
		for (int i = 0; i < 20; i++) { idle(); Thread.sleep(20); }
		
		TextView title = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_main_title);
		System.out.println("Action bar title: " + title.getText());
		
		ListView list = _findList(frame);
		System.out.println("Episodes shown: " + list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			System.out.println("  " + (item instanceof Episode ? ((Episode) item).getTitle() : String.valueOf(item)));
		}
		
		View decor = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/main-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/main-screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}
	
	private static ListView _findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = _findList(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
