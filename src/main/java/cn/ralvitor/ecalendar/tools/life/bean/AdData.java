package cn.ralvitor.ecalendar.tools.life.bean;
public class AdData { }
