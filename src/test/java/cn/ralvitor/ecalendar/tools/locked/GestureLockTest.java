/*
 * Robolectric tests of the gesture lock: strokes drawn on LockPatternView, creating a gesture,
 * unlocking with it, and resetting it. draw() lays the view out at 900x900 when needed and strokes
 * from one cell centre to the next. It then idles the main looper so the activities' reactions run
 * before the asserts. Lock state is read from the LockScreenManager that ApplicationManager holds,
 * which the create and unlock screens in one test both change.
 */
package cn.ralvitor.ecalendar.tools.locked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.weather.cool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

    /** Draws the cells (row * 3 + column) in one stroke across the view. */
    static void draw(LockPatternView view, int... cells) {
        // An unmeasured view has width 0, which would put every cell at the origin, so it is laid
        // out as a 900 px square first.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 900, 900);
        }
        // At 900 px each cell is 300 px wide. Cell 5 (row 1, column 2) is touched at x = 2*300+150
        // = 750, y = 1*300+150 = 450.
        float cell = view.getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = (cells[i] % 3) * cell + cell / 2;
            float y = (cells[i] / 3) * cell + cell / 2;
            // The first cell starts the stroke with DOWN and the rest follow as MOVE. A single UP
            // at the last point ends it, and event times rise by 1 ms each.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        // Idling runs whatever the activities post after the stroke ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void strokeTakesTheCellItCrosses() {
        CreateGesturePasswordActivity activity = Robolectric.buildActivity(CreateGesturePasswordActivity.class).setup().get();
        LockPatternView view = (LockPatternView) activity.findViewById(R.id.gesturepwd_create_lockview);
        // Cell.of takes row then column, matching row * 3 + column in draw.
        draw(view, 0, 2, 8);
        // 0 -> 2 passes over 1, 2 -> 8 over 5
        assertEquals(Arrays.asList(LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(0, 1), LockPatternView.Cell.of(0, 2),
                LockPatternView.Cell.of(1, 2), LockPatternView.Cell.of(2, 2)), view.getPattern());
    }

    @Test
    public void createdGestureLocksAndOnlyItUnlocks() {
        LockScreenManager lock = ApplicationManager.getInstance().getLockScreenManager();
        // The creator finishes with RESULT_OK and turns the lock on only after a valid drawing is
        // repeated exactly.
        CreateGesturePasswordActivity create = Robolectric.buildActivity(CreateGesturePasswordActivity.class).setup().get();
        LockPatternView view = (LockPatternView) create.findViewById(R.id.gesturepwd_create_lockview);
        draw(view, 0, 1, 2);           // too short: refused
        assertFalse(create.isFinishing());
        draw(view, 0, 3, 6, 7);        // first drawing
        draw(view, 0, 3, 6, 8);        // does not match: starts over
        assertFalse(create.isFinishing());
        draw(view, 0, 3, 6, 7);
        draw(view, 0, 3, 6, 7);
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertTrue(lock.isLockEnabled());

        // unlocking with a wrong gesture keeps the lock, the right one clears it
        UnlockGesturePasswordActivity unlock = Robolectric.buildActivity(UnlockGesturePasswordActivity.class).setup().get();
        LockPatternView unlockView = (LockPatternView) unlock.findViewById(R.id.gesturepwd_unlock_lockview);
        draw(unlockView, 0, 1, 2, 5);
        assertFalse(unlock.isFinishing());
        assertTrue(lock.isLockEnabled());
        // Time moves on a second after the wrong try, so anything the unlock screen schedules
        // after a failure has run before the next stroke.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        draw(unlockView, 0, 3, 6, 7);
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertFalse(lock.isLockEnabled());
    }

    @Test
    public void resetAsksForTheOldGestureThenOpensTheCreator() {
        // The stored pattern is cells 0, 4, 8, 7, saved directly so that this test does not depend
        // on the creator.
        ApplicationManager.getInstance().getLockScreenManager().saveLockPattern(Arrays.asList(
                LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(1, 1), LockPatternView.Cell.of(2, 2), LockPatternView.Cell.of(2, 1)));
        // isReset makes a correct gesture open the creator.
        Intent intent = new Intent(ApplicationManager.appContext, UnlockGesturePasswordActivity.class).putExtra("isReset", true);
        UnlockGesturePasswordActivity unlock = Robolectric.buildActivity(UnlockGesturePasswordActivity.class, intent).setup().get();
        draw((LockPatternView) unlock.findViewById(R.id.gesturepwd_unlock_lockview), 0, 4, 8, 7);
        assertEquals(CreateGesturePasswordActivity.class.getName(),
                shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
        // The lock stays enabled: the reset opens the creator without clearing the old gesture.
        assertTrue(ApplicationManager.getInstance().getLockScreenManager().isLockEnabled());
    }
}
