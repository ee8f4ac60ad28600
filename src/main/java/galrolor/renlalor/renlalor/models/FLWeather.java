/*
 * Holds the current weather readings, a colour split into three components, the names of an
 * animation and an image, and the sunrise and sunset times. It also holds two forecast lists, one
 * for hours and one for days. Each scalar field is stored by its setter exactly as given, with no
 * range check or conversion. The two lists are created with the object and handed out by
 * reference, so callers fill them through the getters.
 */
package galrolor.renlalor.renlalor.models;

import java.util.ArrayList;

/**
 * The current weather with its picto, and the hourly and daily forecasts.
 */
public class FLWeather {

    private double temperature;
    private double humidity;
    /**
     * Stored as an int, while temperature, humidity and visibility keep a fractional part.
     */
    private int uv;
    private double visibility;
    private int wind;
    private String direction;
    /**
     * The three components are kept apart and never checked against any range; nothing in this
     * class combines them into one colour value.
     */
    private int red;
    private int green;
    private int blue;
    private String animation;
    private String image;
    private String condition;
    /**
     * Kept as the text it was given; nothing here parses these times or checks one against the
     * other.
     */
    private String sunup;
    private String sundown;
    // Never null, so the DAO can add to them directly.
    private ArrayList<FLForecast> hours = new ArrayList<>();
    private ArrayList<FLForecast> days = new ArrayList<>();

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public int getUv() {
        return uv;
    }

    public void setUv(int uv) {
        this.uv = uv;
    }

    public double getVisibility() {
        return visibility;
    }

    public void setVisibility(double visibility) {
        this.visibility = visibility;
    }

    public int getWind() {
        return wind;
    }

    public void setWind(int wind) {
        this.wind = wind;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public String getAnimation() {
        return animation;
    }

    public void setAnimation(String animation) {
        this.animation = animation;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getSunup() {
        return sunup;
    }

    public void setSunup(String sunup) {
        this.sunup = sunup;
    }

    public String getSundown() {
        return sundown;
    }

    public void setSundown(String sundown) {
        this.sundown = sundown;
    }

    /**
     * Returns the live list, not a copy, so an add through this getter changes this object, and
     * calls made later see it.
     */
    public ArrayList<FLForecast> getHours() {
        return hours;
    }

    /**
     * Same as getHours: items added to the returned list become part of this object's daily
     * forecast.
     */
    public ArrayList<FLForecast> getDays() {
        return days;
    }
}
