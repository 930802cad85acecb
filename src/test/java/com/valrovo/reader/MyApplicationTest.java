package com.valrovo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.Ghaemiyeh.zakhmhayedel5562.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

	@Test
	public void applicationStartsWithItsContextAndResources() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		assertSame(app.getApplicationContext(), MyApplication.appContext);
		assertSame(app, MyApplication.context);

		Resources res = app.getResources();
		assertEquals("All books", res.getString(R.string.all));
		assertFalse(res.getBoolean(R.bool.is_single_book));
		assertEquals(3, res.getInteger(R.integer.book_grid_column));
		assertEquals(0xFFE53935, res.getColor(R.color.red, null));
		assertNotNull(res.getDrawable(R.drawable.ic_delete_white_24dp, null));
		View dialog = View.inflate(app, R.layout.dialog_userinfo, null);
		assertNotNull(dialog.findViewById(R.id.reader_font_size_plus));
		assertTrue(R.style.DialogAnimation != 0);
	}
}
