// Launcher for the start command: the host's part only. It starts the LMS stand-in, signs in,
// launches Oppia under Robolectric, builds the HomeActivity it starts and prints the Home screen.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvibex.video.Oppia;
import com.zalvibex.video.R;
import com.zalvibex.video.activities.HomeActivity;
import com.zalvibex.video.models.VideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        LmsServer server = LmsServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Host.prepare(app, "student1", "token-student1", server.url());
            Oppia oppia = Robolectric.buildActivity(Oppia.class).setup().get();
            Host.idleUntil(() -> shadowOf(oppia).peekNextStartedActivity() != null);
            Intent next = shadowOf(oppia).getNextStartedActivity();
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
            Host.idleUntil(() -> home.findViewById(R.id.fragment_ll_category) != null);
            System.out.println("== " + ((TextView) home.findViewById(R.id.tv_title_name)).getText());
            RadioGroup menu = home.findViewById(R.id.radioBtn);
            for (int i = 0; i < menu.getChildCount(); i++) {
                RadioButton b = (RadioButton) menu.getChildAt(i);
                System.out.println((b.isChecked() ? "[x] " : "[ ] ") + b.getText());
            }
            ViewGroup category = home.findViewById(R.id.fragment_ll_category);
            for (int i = 0; category != null && i < category.getChildCount(); i++) {
                View row = category.getChildAt(i);
                System.out.println("-- " + ((TextView) row.findViewById(R.id.fragment_tv_title)).getText());
                GridView grid = row.findViewById(R.id.fragment_category_gridview);
                for (int j = 0; j < grid.getAdapter().getCount(); j++) {
                    System.out.println("   " + ((VideoInfo) grid.getAdapter().getItem(j)).getName());
                }
            }
        } finally {
            server.stop();
        }
    }
}
