package cn.ralvitor.ecalendar.common.customviews;
public class ETWebViewHelper  {  }
