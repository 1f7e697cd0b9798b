package cn.ralvitor.ecalendar.common;
public class BaseFragment extends android.support.v4.app.Fragment {  }
