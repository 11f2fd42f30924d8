/*
 * Walks an app through the SDK's public calls under Robolectric. It builds a screen with a button,
 * hands over the check service's binder, starts the SDK and sets a role. It then prints the
 * decoded info token, a data sign, and local round trips of text and bytes. Last, it prints the
 * first two messages a registered receiver gets: a heartbeat and a touch report.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.netease.htprotect.HTProtect;
import com.netease.htprotect.poly.mcService;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app that uses the SDK, run under Robolectric as its Android host:
 * mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        Button pay = new Button(activity);
        pay.setText("Pay");
        layout.addView(pay);
        activity.setContentView(layout);

        // Android's part: when the SDK binds its check service, Android creates it and hands its
        // binder over. Robolectric does not, so the example does that here.
        Intent checkService = new Intent(activity, mcService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(checkService,
                checkService.getComponent(), Robolectric.setupService(mcService.class).onBind(checkService));

        HTProtect.init(activity, "example-app-key");
        // Runs the main-thread work queued during init, such as the service connection's callback,
        // before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Command 4 prints "true" here because init has run.
        System.out.println("started: " + HTProtect.htpIoctl(activity, 4, ""));

        HTProtect.setRoleInfo(activity, "1001", "Archer", "12", "s-3", "{\"guild\":\"Dawn\"}");
        // The token is encrypted JSON; DecodeLocal on the next line turns it back into the fields
        // getInfo packed, the role included.
        String token = HTProtect.getInfo(activity);
        System.out.println("info token: " + token);
        System.out.println("decoded: " + new JSONObject(HTProtect.DecodeLocal(activity, token)).toString(2));

        String order = "order=42&amount=9.99";
        // Only the first 8 characters, "order=42", are signed; the amount after them does not
        // change the sign.
        System.out.println("data sign of \"" + order.substring(0, 8) + "\": " + HTProtect.getDataSign(activity, order, 8));

        String text = "战斗记录 #7";
        String encoded = HTProtect.EncodeLocal(activity, text);
        System.out.println("encoded \"" + text + "\": " + encoded + " -> decoded: " + HTProtect.DecodeLocal(activity, encoded));
        // 0xfe and 0xff are not valid UTF-8, so this round trip tests the byte path on data that
        // text could not carry.
        byte[] bytes = {1, 2, 3, (byte) 0xfe, (byte) 0xff};
        String encodedBytes = HTProtect.EncodeLocalByte(activity, bytes);
        System.out.println("encoded " + Arrays.toString(bytes) + ": " + encodedBytes + " -> decoded: "
                + Arrays.toString(HTProtect.DecodeLocalByte(activity, encodedBytes)));

        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // The receiver gets type and data as separate values; joining them with "&" gives the same
        // form as command 5.
        HTProtect.registInfoReceiver((type, data) -> messages.add(type + "&" + data));
        // The first message is the heartbeat, and its data is the info token, which DecodeLocal
        // opens below.
        String first = messages.poll(5, TimeUnit.SECONDS);
        System.out.println("first message: type " + first.substring(0, first.indexOf('&')) + ", "
                + HTProtect.DecodeLocal(activity, first.substring(first.indexOf('&') + 1)));

        // Hooks the activity's window, so the touch below becomes a touch report for the receiver.
        HTProtect.ImpIoctl(activity);
        long now = SystemClock.uptimeMillis();
        pay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30f, 15f, 0));
        // Waits up to 5 s for the report; its data is encoded under the same local key as the
        // token.
        String report = messages.poll(5, TimeUnit.SECONDS);
        System.out.println("touch report: type " + report.substring(0, report.indexOf('&')) + ", "
                + HTProtect.DecodeLocal(activity, report.substring(report.indexOf('&') + 1)));
    }
}
