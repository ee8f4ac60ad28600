/*
 * Holds one forecast's id, image string, temperature and humidity, plus a flag for showing
 * humidity, all as plain fields with getters and setters.
 */
package galrolor.renlalor.renlalor.models;

/**
 * One hourly or daily forecast. idForecast is the hour (0 to 23) or the day offset.
 */
public class FLForecast {

    private int idForecast;
    private String image;
    private int temperature;
    /**
     * Stored apart from showHumidity; setting that flag to false does not clear this value.
     */
    private int humidity;
    private boolean showHumidity;

    public int getIdForecast() {
        return idForecast;
    }

    public void setIdForecast(int idForecast) {
        this.idForecast = idForecast;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public boolean isShowHumidity() {
        return showHumidity;
    }

    public void setShowHumidity(boolean showHumidity) {
        this.showHumidity = showHumidity;
    }
}
