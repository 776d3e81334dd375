/*
 * Drives the first-run Welcome pager, the help screen and the walk-through screen through
 * Robolectric activity controllers. On first run, QPlayer hands off to Welcome and waits for its
 * result. Welcome records completion in preferences and returns RESULT_OK, and QPlayer then
 * finishes and starts itself again. Language taps on Welcome store the setting and redraw the
 * visible text in that language.
 */
package com.meldavik.aya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavik.aya.utily.WalkThroughs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J2 Welcome, J24 HelpActivity, J25 WalkThroughs. */
public class ScreensTest extends AppCase {

	@Test
	public void welcomeOnFirstRunStepsAndRestartsThePlayer() {
		QPlayer q = Robolectric.buildActivity(QPlayer.class).setup().get();
		// With the welcome flag unset, QPlayer's first action is to start Welcome, and the test
		// replays that same intent below.
		Intent asked = shadowOf(q).getNextStartedActivity();
		assertEquals(Welcome.class.getName(), asked.getComponent().getClassName());
		Welcome w = Robolectric.buildActivity(Welcome.class, asked).setup().get();
		ViewPager pager = (ViewPager) w.findViewById(R.id.welcome_pager);
		assertEquals(3, pager.getAdapter().getCount());
		w.findViewById(R.id.welcome_next).performClick();
		// The Next button advances the pager one page, from page 0 to page 1.
		assertEquals(1, pager.getCurrentItem());
		// the pages come back when the screen is recreated, as on a rotation
		ActivityController<Welcome> turned = Robolectric.buildActivity(Welcome.class, asked).setup();
		turned.get().findViewById(R.id.welcome_next).performClick();
		// A second Welcome instance is recreated after one step, and its page views must still be
		// found, so the pages survive recreation.
		assertTrue(turned.recreate().get().findViewById(R.id.sura_photo) != null);
		w.onBackPressed();
		// Back on page 1 steps the pager back to page 0 rather than leaving the screen.
		assertEquals(0, pager.getCurrentItem());
		// From page 0, the first two taps reach pages 1 and 2; the third tap, on the last page,
		// completes the walk.
		for (int i = 0; i < 3; i++)
			w.findViewById(R.id.welcome_next).performClick();
		assertTrue(pref.getBoolean(Welcome.WELCOME_KEY, false));
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		assertTrue(w.isFinishing());
		// Once Welcome's OK result is fed back, QPlayer finishes and starts a fresh QPlayer.
		shadowOf(q).receiveResult(asked, Activity.RESULT_OK, null);
		assertTrue(q.isFinishing());
		assertEquals(QPlayer.class.getName(), shadowOf(q).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void welcomeLanguageRedrawsInArabic() {
		ActivityController<Welcome> c = Robolectric.buildActivity(Welcome.class).setup();
		Welcome w = c.get();
		// The idle calls let posted UI work run, so the text checked afterwards is the redrawn
		// text.
		PlayerHost.idle();
		TextView arabic = (TextView) w.findViewById(R.id.welcome_lang_ar);
		arabic.performClick();
		PlayerHost.idle();
		assertEquals("ar", pref.getString(QplayerApplication.LANG_SETTING, ""));
		assertEquals("التالي", ((TextView) w.findViewById(R.id.welcome_next)).getText().toString());
		// The resources themselves are switched to Arabic, not just the button label, so the first
		// chapter name comes back in Arabic.
		assertEquals("الفاتحة", w.getResources().getStringArray(R.array.sura_index_names)[0]);
		w.findViewById(R.id.welcome_lang_eng).performClick();
		PlayerHost.idle();
		assertEquals("Next", ((TextView) w.findViewById(R.id.welcome_next)).getText().toString());
		w.onBackPressed();
		assertTrue(w.isFinishing());
	}

	/**
	 * The ResolveInfo carries only a package and an activity name, which is enough for the shadow
	 * package manager to report a match.
	 */
	private static ResolveInfo activity(String pkg, String name) {
		ResolveInfo r = new ResolveInfo();
		r.activityInfo = new ActivityInfo();
		r.activityInfo.packageName = pkg;
		r.activityInfo.name = name;
		return r;
	}

	@Test
	public void helpListsEachReciterAndSendsMail() {
		HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals("Yasser Al-Dossari", ((TextView) h.findViewById(R.id.reciter_name)).getText().toString());
		LinearLayout links = (LinearLayout) h.findViewById(R.id.help_reciters_links);
		// The six children are the link rows; child 4 holds the default reciter's folder and link.
		assertEquals(6, links.getChildCount());
		assertEquals("Folder: yasser-al-dossari\nLink: " + com.meldavik.aya.utily.AyaUtil.PREF_RECITER_LINK_DEFAULT,
				((TextView) links.getChildAt(4)).getText().toString());
		// no app takes the mail
		shadowOf(app).checkActivities(true);
		h.findViewById(R.id.help_send_mail).performClick();
		assertEquals(app.getString(R.string.there_are_no_email_clients_installed), toast());
		// with the system's chooser and a mail app: the chooser holds the mail, with the version
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER),
				activity("android", "com.android.internal.app.ChooserActivity"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("message/rfc822"), activity("mail.app", "mail.app.Compose"));
		h.findViewById(R.id.help_send_mail).performClick();
		Intent chooser = shadowOf(h).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail goes out inside a chooser intent. Its subject is the suggestions string
		// followed by two spaces and the version.
		assertEquals(app.getString(R.string.comments_and_suggestions) + "  V 1.2",
				send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void walkThroughIsTransparent() {
		WalkThroughs w = Robolectric.buildActivity(WalkThroughs.class).setup().get();
		// The walk-through window's background must be a fully transparent ColorDrawable.
		ColorDrawable bg = (ColorDrawable) w.getWindow().getDecorView().getBackground();
		assertEquals(Color.TRANSPARENT, bg.getColor());
	}
}
