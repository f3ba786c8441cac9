/*
 * Starts stubserver.ApiServer, then builds the activity that the manifest's launch intent names.
 * It prints the texts that activity shows and saves a picture of it to target/launcher.png.
 * Finally it checks that 登录 and 注册 start LoginActivity and RegisterActivity.
 */
package cn.galdarix.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.galdarix.main.activity.LoginActivity;
import cn.galdarix.main.activity.RegisterActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: the launcher from the manifest, its texts and its picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

	@Test
	public void launcherLeadsToLoginAndRegister() throws Exception {
		stubserver.ApiServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the package manager's launch intent, so the test follows whatever
		// the manifest declares as launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		List<String> texts = new ArrayList<String>();
		Screens.texts(activity.getWindow().getDecorView(), texts);
		System.out.println("Screen " + launcher.getSimpleName() + ": " + texts);
		// The path is relative, so the picture lands under the working directory's target folder.
		File png = new File("target/launcher.png");
		Screens.png(activity, png);
		System.out.println("Picture: " + png.getAbsolutePath());

		// getNextStartedActivity takes the intent off the queue, so the second check sees only the
		// start caused by 注册.
		Screens.click(activity, "登录");
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Screens.click(activity, "注册");
		assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
