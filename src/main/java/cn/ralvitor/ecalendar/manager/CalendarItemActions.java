/*
 * Turns taps and long-presses on calendar list items into actions: opening the matching editor or
 * detail screen, sharing, and deleting. A tap goes straight to openEditor. A long-press shows one
 * reusable ActionMenuDialog whose options and click listener are reset on every call, and its
 * choices lead to shareItem, openEditByType, confirmDelete or openEditor. Screens are picked from
 * the item's lineType and sub_catid, checked in a fixed order. Deleting either goes through the
 * system calendar helper or asks for confirmation, then removes or flags the row before telling
 * RefreshManager.
 */
package cn.ralvitor.ecalendar.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.ActionMenuDialog;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarLoader;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.PreloadHolder;
import cn.ralvitor.ecalendar.common.ScreenShot;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.tools.alarm.AlarmSettingActivity;
import cn.ralvitor.ecalendar.tools.notebook.AddRecordActivity;
import cn.ralvitor.ecalendar.tools.notebook.AddRichNoteActivity;
import cn.ralvitor.ecalendar.tools.notebook.RecordsDetialsActivity;
import cn.ralvitor.ecalendar.tools.notice.AddFestivalActivity;
import cn.ralvitor.ecalendar.tools.notice.NoticeDetailActivity;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.task.util.TaskReminderHelper;
import cn.ralvitor.ecalendar.tools.todo.TodoEditActivity;
import cn.weather.cool.R;

import java.util.ArrayList;

/**
 * 提醒事项的点击跳转、长按菜单、分享与删除
 */
public class CalendarItemActions {
    /**
     * Built once in the constructor and shared by every showActionMenu call, so each call must
     * reset its options and listener.
     */
    private ActionMenuDialog optionsDialog;
    private Activity activity;

    public interface ActionListener {
        void onAction(EcalendarTableDataBean bean);
    }
    /**
     * Bound to the looper of the thread that constructs this object; shareItem uses it only to
     * delay the screenshot.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

            }
        }

    };

    public CalendarItemActions(Activity activity) {
        optionsDialog = new ActionMenuDialog(activity);
        this.activity = activity;
    }

    /**
     * 删除事件：未同步的直接删除，否则标记为删除
     */
    private void moveToTrash(EcalendarTableDataBean bean, String sid) {
        CalendarDbManager dbManager = CalendarDbManager.getInstance(activity);
        //手机端的编辑，服务端还没有同步信息，直接删除数据即可
        if(TextUtils.isEmpty(bean.sid) && isSidMissing(bean.id)) {
            dbManager.deleteEventById(bean.id);
        } else {
            bean.flag = 7;
            bean.isSyn = 0;
            dbManager.updateEventFlagsAndSave(bean.id, bean.flag, bean.isSyn, true);
        }

        //刷新界面数据
        RefreshManager.getInstance(activity).updateNoticeAndSync(bean.id, 7, bean.lineType, bean.sub_catid, false, sid);
    }
    private boolean isSidMissing(int id) {
        String sid = CalendarDbManager.getInstance(activity).getSidById(id);
        return TextUtils.isEmpty(sid);
    }

    /**
     * 跳转到对应的编辑或详情界面
     */
    private void openEditor(EcalendarTableDataBean bean) {
        Intent intent = null;
        if (bean.needShowViewType == 3) {//广告条目不处理
            return;
        } else if (bean.isJieQi) {
            return;
        }

        if (bean.lineType == 1//日记
                && (bean.needShowViewType == 4
                || bean.needShowViewType == 5)
                ) {
            //判断时间是否大于当前时间
            long calendarMills = ((long) (bean.cnb_normalYear * 10000 + bean.cnb_normalMonth * 100 + bean.cnb_normalDate)) * 10000
                    + bean.shour * 100 + bean.sminute;
            // Indexes 0 to 4 are read as year, month, day, hour and minute, matching the bean
            // fields packed above.
            int[] currenttime = CommonUtils.getTodayDate();
            long currentMills = ((long) (currenttime[0] * 10000 + currenttime[1] * 100 + currenttime[2])) * 10000 + currenttime[3] * 100 + currenttime[4];
            if (calendarMills > currentMills) {
                intent = new Intent(activity, AddRecordActivity.class);
                intent.putExtra("year", bean.cnb_normalYear);
                intent.putExtra("month", bean.cnb_normalMonth);
                intent.putExtra("date", bean.cnb_normalDate);
                activity.startActivity(intent);
            } else {
                intent = new Intent(activity, AddRichNoteActivity.class);
                intent.putExtra("isRecording", false);
                intent.putExtra("year", bean.cnb_normalYear);
                intent.putExtra("month", bean.cnb_normalMonth);
                intent.putExtra("date", bean.cnb_normalDate);
                // Request code 88 is the only one started for a result here, and the hosting
                // activity's onActivityResult receives it.
                activity.startActivityForResult(intent, 88);
            }
            return;
        } else if (bean.sub_catid == 5001 || bean.lineType == 2) {
            intent = new Intent(activity, NoticeDetailActivity.class);
            intent.putExtra("isAdC7", bean.isAdC7);
            intent.putExtra("year", bean.cnb_normalYear);
            intent.putExtra("month", bean.cnb_normalMonth);
            intent.putExtra("date", bean.cnb_normalDate);
            intent.putExtra("dataId", bean.id);
            intent.putExtra("sub_catid", bean.sub_catid);
            intent.putExtra("isRing", bean.isRing);
        } else if (bean.lineType == 4) {//代办事项编辑
            intent = new Intent(activity, TodoEditActivity.class);
            intent.putExtra("id", bean.id);
        } else {
            intent = new Intent(activity, RecordsDetialsActivity.class);
            intent.putExtra("noteId", bean.id);
            intent.putExtra("isSysCalendar", bean.isSysCalendar);
            intent.putExtra("sub_catid", bean.sub_catid);
            intent.putExtra("line_type", bean.lineType);
            // System-calendar info is handed over through the static PreloadHolder rather than the
            // intent, before the activity starts. The cast assumes such beans are
            // NoteTableDataBean.
            if (bean.isSysCalendar) {
                PreloadHolder.systemCalendar = ((NoteTableDataBean)bean).sysCalendarInfo;
            }
        }
        activity.startActivity(intent);

    }

    /**
     * For lineType 8, sub_catid 8002 gives the app name, 8001 or lower gives the note, and
     * anything higher gives an empty string. lineType 1 uses the title alone; other types use the
     * title, falling back to the note when it is empty.
     */
    private String getTitleText(EcalendarTableDataBean bean) {

        if (bean.lineType == 8) {
            if (bean.sub_catid == 8002) {
                return activity.getString(R.string.app_name3);
            } else {
                if(bean.sub_catid <= 8001){
                    return bean.note;
                }
                return "";
            }

        } else if (bean.lineType == 1) {//笔记

            return bean.title;
        } else {
            return TextUtils.isEmpty(bean.title) ? bean.note : bean.title;
        }
    }

    /**
     * Mirrors getTitleText's branches. Dated lines are the start date plus weekday text, with
     * isNormal 1 passed as true.
     */
    private String getSubtitleText(EcalendarTableDataBean bean) {

        if (bean.lineType == 8) {
            if (bean.sub_catid == 8002) {
                return bean.note;
            } else {
                if(bean.sub_catid <= 8001){
                    return CommonUtils.formatDate(bean.syear, bean.smonth, bean.sdate, bean.isNormal == 1) + CommonUtils.formatWeekdayText(activity, bean.syear, bean.smonth, bean.sdate, bean.isNormal == 1);
                }
                return "";
            }

        } else if (bean.lineType == 1) {//笔记

            return  bean.note;
        } else {
            return CommonUtils.formatDate(bean.syear, bean.smonth, bean.sdate, bean.isNormal == 1) + CommonUtils.formatWeekdayText(activity, bean.syear, bean.smonth, bean.sdate, bean. isNormal == 1);
        }
    }

    /*********************************
     * 点击列表条目，跳转到编辑界面，长按显示菜单
     **********************************/
    public void onItemClick(EcalendarTableDataBean bean) {
        openEditor(bean);
    }

    /**
     * Branches are checked top to bottom, so a preLoadData_ item gets (false, true) even if its
     * sub_catid is 999 or 1000. Ads and JieQi items return before the dialog is shown. otherData
     * must not be null.
     */
    public void showActionMenu(final EcalendarTableDataBean bean, final ActionListener listener, final String sid) {
        if (bean.needShowViewType == 3) {//广告条目不处理
            return;
        } else if (bean.isJieQi) {
            return;
        } else if (bean.otherData.contains("preLoadData_")) {//按条目类型决定菜单中可用的选项
            optionsDialog.setOptions(false, true);
        } else if (bean.sub_catid == 999
                || bean.sub_catid == 998
                || bean.isAdC7) {
            optionsDialog.setOptions(false, false);
        } else if (bean.sub_catid == 1000) {
            if (bean.isSysCalendar) {
                optionsDialog.setOptions(false, false);
            } else {
                optionsDialog.setOptions(true, true);
            }

        } else if (bean.sub_catid == 5019 || bean.sub_catid == 5017) {
            optionsDialog.setOptions(false, true);
        } else {
            optionsDialog.setOptions(true, true);
        }
        optionsDialog.setOnMenuClickListener(new ActionMenuDialog.ActionMenuListener() {
            @Override
            public void onMenuClick(int type) {
                // Types 1 to 4 act and then close the menu; any other type returns and leaves it
                // open.
                switch (type) {
                    case 1:
                        shareItem(bean);
                        break;
                    case 2:
                        openEditByType(bean);
                        break;
                    case 3:
                        confirmDelete(bean, listener, sid);
                        break;
                    case 4:
                        onItemEdit(bean);
                        break;
                    default:
                        return;
                }
                optionsDialog.cancel();
            }
        });
        optionsDialog.show();
    }

    public void shareItem(EcalendarTableDataBean bean) {
        ShareDialog shareDialog = new ShareDialog(activity);
        ArrayList<String> paths = new ArrayList<>();
        // Alarms and lineType 2 or 4 items are never scanned for media. For the rest, bean.data is
        // parsed, and each media entry with type 1 adds its path.
        if (5001 != bean.sub_catid && 2 != bean.lineType && 4 != bean.lineType) {
            NoteTableDataBean noteTableDataBean = new NoteTableDataBean();
            noteTableDataBean.convert2DataBean(bean.data);
            if (noteTableDataBean.recordData != null && noteTableDataBean.recordData.medias != null
                    && noteTableDataBean.recordData.medias.size() > 0) {
                for (int i = 0; i < noteTableDataBean.recordData.medias.size(); i++) {
                    if (noteTableDataBean.recordData.medias.get(i).type == 1) {
                        paths.add(noteTableDataBean.recordData.medias.get(i).path);
                    }
                }
            }
        }
        if (paths.size() > 0) {
            // The first collected path becomes the share image.
            shareDialog.setShareInfo(getTitleText(bean), getSubtitleText(bean), CommonUtils.getImagePath(activity, paths.get(0), "", true), "");
        } else {
            // The share image path is set before the file exists; the screenshot is written there
            // 100 ms later on the handler.
            shareDialog.setShareInfo(getTitleText(bean), getSubtitleText(bean), AppConstants.tempDir + "shot.jpg", "");
            handler.postDelayed(new Runnable() {
                public void run() {
                    ScreenShot.saveScreenshot(activity);
                }
            }, 100);
        }
        shareDialog.setEventId(bean.id);
        shareDialog.setContent(bean.sid);
        shareDialog.markPicReady();
        shareDialog.show();
    }

    /**
     * 删除单个事件
     */
    public void confirmDelete(final EcalendarTableDataBean bean, final ActionListener listener, final String sid) {
        // System-calendar entries of lineType 8 are deleted through TaskReminderHelper with no
        // confirmation dialog. The callback clears CalendarLoader's cache, notifies the listener
        // and refreshes with the bean's unchanged flag. Any exception, including a failed cast to
        // NoteTableDataBean, is printed and swallowed.
        if (bean.lineType == 8 && bean.isSysCalendar) {
            try{
                NoteTableDataBean noteTableDataBean = (NoteTableDataBean)bean;
                TaskReminderHelper helper = new TaskReminderHelper(activity);
                helper.deleteEvent(noteTableDataBean.sysCalendarInfo, new Runnable(){
                    @Override
                    public void run() {
                        CalendarLoader.clearCache();
                        if(listener != null){
                            listener.onAction(bean);
                        }
                        RefreshManager.getInstance(ApplicationManager.appContext).updateNotice(bean.id, bean.flag, bean.lineType, bean.sub_catid);
                    }
                });
                optionsDialog.cancel();
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            // Other items are removed only when the user presses delete, and the listener is
            // called after moveToTrash. No action is attached to the cancel button.
            ConfirmDialog confirmDialog = new ConfirmDialog(activity);
            confirmDialog.setTitle(R.string.notice);
            confirmDialog.setPositiveButton(activity.getString(R.string.delete), new View.OnClickListener() {
                public void onClick(View arg) {
                    moveToTrash(bean, sid);
                    if (listener != null) {
                        listener.onAction(bean);
                    }
                }
            });
            confirmDialog.setMessage(activity.getResources().getString(R.string.isDel));
            confirmDialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), null);
            confirmDialog.show();
        }

    }

    public void onItemEdit(EcalendarTableDataBean bean) {
        openEditor(bean);
    }
    /**
     * 跳转相关编辑界面
     */
    public void openEditByType(EcalendarTableDataBean bean) {
        Intent intent = null;
        if (5001 == bean.sub_catid) {
            intent = new Intent(activity, AlarmSettingActivity.class);
            intent.putExtra("alarmId", bean.id);
        } else if (2 == bean.lineType) {
            intent = new Intent(activity, AddFestivalActivity.class);
            intent.putExtra("catid", bean.id);
            intent.putExtra("sub_catid", bean.sub_catid);
        } else if(4 == bean.lineType){//todo
            intent = new Intent(activity, TodoEditActivity.class);
            intent.putExtra("id", bean.id);
        } else {
            if (bean.lineType != 1) {//日历事件

                intent = new Intent(activity, AddRecordActivity.class);
                intent.putExtra("beanId", bean.id);
                // type is 0 for sub_catid 8002 and 1 otherwise. A system-calendar item forces 1
                // again and also passes its start time and event id, while the info itself travels
                // in PreloadHolder.
                if(bean.sub_catid == 8002){
                    intent.putExtra("type", 0);
                }else{
                    intent.putExtra("type", 1);
                }
                if(bean.isSysCalendar){
                    NoteTableDataBean noteTableDataBean = (NoteTableDataBean)bean;
                    PreloadHolder.systemCalendar = noteTableDataBean.sysCalendarInfo;
                    intent.putExtra("isSysCalendar", bean.isSysCalendar);
                    intent.putExtra("startMillis", noteTableDataBean.sysCalendarInfo.startMillis);
                    intent.putExtra("type", 1);
                    intent.putExtra("eventId", noteTableDataBean.sysCalendarInfo.eventId);
                }
            } else {
                // Notes whose sourceTitle contains this marker cannot be edited; a toast is shown
                // and no activity starts.
                if (bean.sourceTitle.contains("jallalor-format='full'")) {
                    CommonUtils.showToast(activity, R.string.notice_cannotedit);
                    return;
                } else {
                    intent = new Intent(activity, AddRichNoteActivity.class);
                    intent.putExtra("noteId", bean.id);
                }
            }

        }
        activity.startActivity(intent);

    }
}
