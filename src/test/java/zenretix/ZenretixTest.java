/*
 * One Robolectric test: clicking button2 on zenretix_1 must fill the first label with the numbers
 * 0 to 109 written one after another, and the second label must show notrans_zenretix_1.
 */
package zenretix;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.zalnerio.xscanpet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZenretixTest {

	@Test
	public void buttonFillsTheLabelWithCountingDigits() {
		zenretix_1 activity = Robolectric.setupActivity(zenretix_1.class);
		activity.findViewById(R.id.button2).performClick();
		StringBuilder expected = new StringBuilder();
		// The expected text is "012…108109", which is 10 + 180 + 30 = 220 characters.
		for (int i = 0; i < 110; i++) expected.append(i);
		assertEquals(expected.toString(), ((TextView) activity.findViewById(R.id.tv_zenretix_1)).getText().toString());
		assertEquals(activity.getString(R.string.notrans_zenretix_1),
				((TextView) activity.findViewById(R.id.tv_zenretix_2)).getText().toString());
	}
}
