package cn.ralvitor.ecalendar.common.helper;
public class StatusBarHelper  {  }
