package cn.ralvitor.ecalendar.common;
public class SpannableStringUtils  {  }
