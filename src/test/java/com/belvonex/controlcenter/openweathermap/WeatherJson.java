/*
 * Canned OpenWeatherMap replies shared by the weather tests; callers turn the single quotes into
 * double quotes before parsing.
 */
package com.belvonex.controlcenter.openweathermap;

// Replies as OpenWeatherMap gives them (single quotes stand for double ones).
public final class WeatherJson {
    /**
     * Holds constants only, so it is never instantiated.
     */
    private WeatherJson() {
    }

    /**
     * Its temperature of 21.5 °C returns as 294.65 K once restored (21.5 + 273.15), and its
     * country sits under sys rather than beside the city name.
     */
    public static final String CURRENT = "{'coord':{'lon':13.4,'lat':52.5},'weather':[{'id':800,'main':'Clear',"
            + "'description':'clear sky','icon':'01d'}],'base':'stations','main':{'temp':21.5,'pressure':1012,"
            + "'humidity':40,'temp_min':20,'temp_max':23},'wind':{'speed':3.1,'deg':200},'clouds':{'all':0},"
            + "'dt':1500000000,'sys':{'type':1,'id':4892,'country':'DE','sunrise':1,'sunset':2},"
            + "'id':2950159,'name':'Berlin','cod':200}";

    /**
     * Two entries three hours apart (1500010800 - 1500000000 = 10800 s): the first is rain with
     * 1.5 in '3h', the second snow with 3. Tests fold them into one day.
     */
    static final String FORECAST = "{'cod':'200','message':0,'cnt':2,'list':["
            + "{'dt':1500000000,'main':{'temp':20,'temp_min':19,'temp_max':21,'pressure':1000,'humidity':50},"
            + "'weather':[{'id':500,'main':'Rain','description':'light rain','icon':'10d'}],'rain':{'3h':1.5}},"
            + "{'dt':1500010800,'main':{'temp':14,'temp_min':14,'temp_max':14,'pressure':1000,'humidity':60},"
            + "'weather':[{'id':600,'main':'Snow','description':'snow','icon':'13n'}],'snow':{'3h':3}}],"
            + "'city':{'id':2950159,'name':'Berlin','coord':{'lat':52.5,'lon':13.4},'country':'DE'}}";

    /**
     * Two current-weather records, the second a copy with both the city name and the id replaced.
     */
    static final String FIND = "{'message':'accurate','cod':'200','count':2,'cnt':2,'list':["
            + CURRENT + "," + CURRENT.replace("Berlin", "Potsdam").replace("2950159", "2852458") + "]}";

    /**
     * Its city block is flat, with geoname_id, lat and lon at the top level, the shape that the
     * CityExt pre-parser reshapes.
     */
    static final String DAILY = "{'cod':'200','message':0,'cnt':1,'city':{'geoname_id':2950159,'name':'Berlin',"
            + "'lat':52.5,'lon':13.4,'country':'DE','iso2':'DE','type':'city','population':3426354},"
            + "'list':[{'dt':1500000000,'temp':{'day':22,'min':15,'max':24,'night':16,'eve':21,'morn':15},"
            + "'pressure':1010,'humidity':55,'weather':[{'id':501,'main':'Rain','description':'moderate rain',"
            + "'icon':'10d'}],'speed':4.2,'deg':250,'clouds':75,'rain':3.5}]}";
}
