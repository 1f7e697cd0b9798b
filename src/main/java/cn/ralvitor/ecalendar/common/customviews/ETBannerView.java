package cn.ralvitor.ecalendar.common.customviews;
public class ETBannerView extends android.view.ViewGroup { public ETBannerView(android.content.Context c){super(c);} protected void onLayout(boolean a,int b,int c,int d,int e){} }
