/*
 * Checks that an alarm saved with sleeptype 1 opens a ringing screen whose first view is an
 * arithmetic quiz, and that only the right answer silences it. The test reads the question off the
 * quiz, works out the answer itself, and keys in a wrong value first and then the right one
 * through press. After each try it checks whether RingService was stopped and whether the quiz is
 * still in the remind area.
 */
package cn.ralvitor.ecalendar.service;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ralvitor.ecalendar.refactoring.bean.data.DataAlarmBean;
import cn.weather.cool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static cn.ralvitor.ecalendar.service.ReminderTestSupport.app;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.insertAlarmDueNow;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.offline;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.stopped;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.syncClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlarmChallengeTest {

    /**
     * Clicks the key for each character and then OK; digits must hold only '0' to '9', since c -
     * '0' is the index into keys, so "42" clicks keys[4], then keys[2], then OK.
     */
    private void press(ViewGroup quiz, String digits) {
        // Ordered so that a key's index equals its digit.
        int[] keys = {R.id.btn_suanshu_num0, R.id.btn_suanshu_num1, R.id.btn_suanshu_num2, R.id.btn_suanshu_num3,
                R.id.btn_suanshu_num4, R.id.btn_suanshu_num5, R.id.btn_suanshu_num6, R.id.btn_suanshu_num7,
                R.id.btn_suanshu_num8, R.id.btn_suanshu_num9};
        for (char c : digits.toCharArray()) {
            quiz.findViewById(keys[c - '0']).performClick();
        }
        quiz.findViewById(R.id.btn_suanshu_ok).performClick();
    }

    @Test
    public void arithmeticQuizSilencesTheAlarmOnlyWhenSolved() {
        // The fake clock is set to real time first, so the alarm stored for this minute is due as
        // the screen opens.
        syncClock();
        offline();
        DataAlarmBean data = new DataAlarmBean();
        data.sleeptype = 1;
        int id = insertAlarmDueNow(data);

        Intent ring = new Intent(app(), AlarmRemindFgmActivity.class).putExtra("alarmId", id);
        AlarmRemindFgmActivity screen = Robolectric.buildActivity(AlarmRemindFgmActivity.class, ring).setup().get();
        ViewGroup area = (ViewGroup) screen.findViewById(R.id.layout_alarmRemindArea);
        // The quiz is taken as the area's only child; the child counts checked below rely on that.
        ViewGroup quiz = (ViewGroup) area.getChildAt(0);
        String question = ((TextView) quiz.findViewById(R.id.tv_suanshu_question)).getText().toString();
        // Splitting on either sign gives both operands: "12+7" gives ["12","7"] and answer 19, and
        // "12-7" gives answer 5.
        String[] ab = question.split("[+-]");
        int x = Integer.parseInt(ab[0]);
        int y = Integer.parseInt(ab[1]);
        int answer = question.contains("+") ? x + y : x - y;

        // answer + 1 is always wrong, so the ring must go on and the quiz must stay.
        press(quiz, String.valueOf(answer + 1));
        assertFalse(stopped(RingService.class));
        assertEquals(1, area.getChildCount());

        // A long click on delete is relied on to clear the wrong digits before the right answer is
        // typed.
        quiz.findViewById(R.id.btn_suanshu_delete).performLongClick();
        press(quiz, String.valueOf(answer));
        // Once solved, the ring service is stopped and the quiz leaves the area.
        assertTrue(stopped(RingService.class));
        assertEquals(0, area.getChildCount());
    }
}
