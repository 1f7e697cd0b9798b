package cn.app.res.ids;

// The notification's forecast view ids, looked up by name through reflection (NotificationService.getIdByName).
public class ViewIds {
    public int weather_extra_ly0 = cn.weather.cool.R.id.weather_extra_ly0;
    public int weather_extra_ly1 = cn.weather.cool.R.id.weather_extra_ly1;
    public int weather_extra_ly2 = cn.weather.cool.R.id.weather_extra_ly2;
    public int weather_extra_ly3 = cn.weather.cool.R.id.weather_extra_ly3;
    public int weather_extra_ly4 = cn.weather.cool.R.id.weather_extra_ly4;
    public int date_tv0 = cn.weather.cool.R.id.date_tv0;
    public int date_tv1 = cn.weather.cool.R.id.date_tv1;
    public int date_tv2 = cn.weather.cool.R.id.date_tv2;
    public int date_tv3 = cn.weather.cool.R.id.date_tv3;
    public int date_tv4 = cn.weather.cool.R.id.date_tv4;
    public int weather_iv0 = cn.weather.cool.R.id.weather_iv0;
    public int weather_iv1 = cn.weather.cool.R.id.weather_iv1;
    public int weather_iv2 = cn.weather.cool.R.id.weather_iv2;
    public int weather_iv3 = cn.weather.cool.R.id.weather_iv3;
    public int weather_iv4 = cn.weather.cool.R.id.weather_iv4;
    public int temper_iv0 = cn.weather.cool.R.id.temper_iv0;
    public int temper_iv1 = cn.weather.cool.R.id.temper_iv1;
    public int temper_iv2 = cn.weather.cool.R.id.temper_iv2;
    public int temper_iv3 = cn.weather.cool.R.id.temper_iv3;
    public int temper_iv4 = cn.weather.cool.R.id.temper_iv4;
}
