package cn.ralvitor.ecalendar.common.helper.glide;
public class ImageLoader  {  }
