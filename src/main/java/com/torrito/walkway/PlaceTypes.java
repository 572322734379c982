/*
 * Holds a fixed lookup from everyday place phrases to place-type identifiers, built once when the
 * class loads and wrapped read-only. Several phrases share one identifier, so the key set doubles
 * as a list of synonyms: "hotel" and "lodging" both give "lodging", and "auto repair" and "car
 * repair" both give "car_repair". match_substring supplies case-insensitive prefix matches for
 * suggestions, getNames exposes all phrases and getType turns a chosen phrase into its identifier.
 */
package com.torrito.walkway;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlaceTypes {
    private static final String TAG = "PlaceTypes";


    /**
     * Filled by createMap during static initialization; after that the map cannot be changed, and
     * any put or remove on it throws.
     */
    private static final Map<String, String> placeMap = createMap();

    private static Map<String, String> createMap() {
        // Every key is a lowercase phrase, which matters because getType looks keys up
        // case-sensitively while match_substring ignores case.
        Map<String, String> mapTypes = new HashMap<>();

        mapTypes.put("accounting", "accounting");
        mapTypes.put("airport", "airport");
        mapTypes.put("amusement park", "amusement_park");
        mapTypes.put("aquarium", "aquarium");
        mapTypes.put("art gallery", "art_gallery");
        mapTypes.put("atm", "atm");
        mapTypes.put("auto dealer", "car_dealer");
        mapTypes.put("auto rental", "car_rental");
        mapTypes.put("auto repair", "car_repair");
        mapTypes.put("bakery", "bakery");
        mapTypes.put("bank", "bank");
        mapTypes.put("bar", "bar");
        mapTypes.put("beauty salon", "beauty_salon");
        // A second spelling for the same identifier; lookups by either phrase return
        // "beauty_salon".
        mapTypes.put("salon", "beauty_salon");
        mapTypes.put("bicycle store", "bicycle_store");
        mapTypes.put("book store", "book_store");
        mapTypes.put("bowling alley", "bowling_alley");
        mapTypes.put("bus station", "bus_station");
        mapTypes.put("cafe", "cafe");
        mapTypes.put("campground", "campground");
        mapTypes.put("car dealer", "car_dealer");
        mapTypes.put("car rental", "car_rental");
        mapTypes.put("car repair", "car_repair");
        mapTypes.put("car wash", "car_wash");
        mapTypes.put("casino", "casino");
        mapTypes.put("cemetery", "cemetery");
        mapTypes.put("church", "church");
        mapTypes.put("city hall", "city_hall");
        mapTypes.put("clothing store", "clothing_store");
        // Shares its identifier with "night club", so both phrases resolve to the same type.
        mapTypes.put("club", "night_club");
        mapTypes.put("coffee shop", "cafe");
        mapTypes.put("contractor", "general_contractor");
        mapTypes.put("convenience store", "convenience_store");
        mapTypes.put("courthouse", "courthouse");
        mapTypes.put("dentist", "dentist");
        mapTypes.put("department store", "department_store");
        mapTypes.put("doctor", "doctor");
        mapTypes.put("physician", "doctor");
        mapTypes.put("electrician", "electrician");
        mapTypes.put("electronics store", "electronics_store");
        mapTypes.put("embassy", "embassy");
        mapTypes.put("finance", "finance");
        mapTypes.put("fire station", "fire_station");
        mapTypes.put("florist", "florist");
        mapTypes.put("food", "food");
        mapTypes.put("funeral home", "funeral_home");
        mapTypes.put("furniture store", "furniture_store");
        mapTypes.put("gas station", "gas_station");
        mapTypes.put("general contractor", "general_contractor");
        // "grocery" and "supermarket" both resolve to this one combined identifier.
        mapTypes.put("grocery", "grocery_or_supermarket");
        mapTypes.put("gym", "gym");
        mapTypes.put("hair care", "hair_care");
        mapTypes.put("hardware store", "hardware_store");
        mapTypes.put("health", "health");
        mapTypes.put("hindu temple", "hindu_temple");
        mapTypes.put("home goods", "home_goods_store");
        mapTypes.put("hotel", "lodging");
        mapTypes.put("hospital", "hospital");
        mapTypes.put("insurance agent", "insurance_agency");
        mapTypes.put("jewelry store", "jewelry_store");
        mapTypes.put("laundry", "laundry");
        mapTypes.put("lawyer", "lawyer");
        mapTypes.put("library", "library");
        mapTypes.put("liquor store", "liquor_store");
        mapTypes.put("government office", "local_government_office");
        mapTypes.put("locksmith", "locksmith");
        mapTypes.put("lodging", "lodging");
        mapTypes.put("mall", "shopping_mall");
        mapTypes.put("meal delivery", "meal_delivery");
        mapTypes.put("meal takeaway", "meal_takeaway");
        mapTypes.put("food takeaway", "meal_takeaway");
        mapTypes.put("mosque", "mosque");
        mapTypes.put("movie rental", "movie_rental");
        mapTypes.put("movie theater", "movie_theater");
        mapTypes.put("moving company", "moving_company");
        mapTypes.put("museum", "museum");
        mapTypes.put("night club", "night_club");
        mapTypes.put("painter", "painter");
        mapTypes.put("park", "park");
        mapTypes.put("parking", "parking");
        mapTypes.put("pet store", "pet_store");
        mapTypes.put("petrol station", "gas_station");
        mapTypes.put("pharmacy", "pharmacy");
        mapTypes.put("physiotherapist", "physiotherapist");
        mapTypes.put("plumber", "plumber");
        mapTypes.put("police", "police");
        mapTypes.put("post office", "post_office");
        mapTypes.put("real estate agent", "real_estate_agency");
        mapTypes.put("restaurant", "restaurant");
        mapTypes.put("roofing contractor", "roofing_contractor");
        mapTypes.put("rv park", "rv_park");
        mapTypes.put("school", "school");
        mapTypes.put("shoe store", "shoe_store");
        mapTypes.put("shopping mall", "shopping_mall");
        mapTypes.put("spa", "spa");
        mapTypes.put("stadium", "stadium");
        mapTypes.put("storage", "storage");
        mapTypes.put("store", "store");
        mapTypes.put("subway station", "subway_station");
        mapTypes.put("supermarket", "grocery_or_supermarket");
        mapTypes.put("synagogue", "synagogue");
        mapTypes.put("taxi stand", "taxi_stand");
        mapTypes.put("train station", "train_station");
        mapTypes.put("travel agent", "travel_agency");
        mapTypes.put("university", "university");
        mapTypes.put("veterinarian", "veterinary_care");
        mapTypes.put("zoo", "zoo");

        // Returns a read-only view; the backing HashMap is referenced nowhere else, so the
        // contents stay as built here.
        return Collections.unmodifiableMap(mapTypes);
    }


    /**
     * Tests prefixes, not arbitrary substrings. regionMatches compares the first s.length()
     * characters of each key with all of s, ignoring case. "Ba" matches "bakery", "bank" and
     * "bar", but "ank" matches nothing. An input longer than a key never matches it, and an empty
     * input matches every key. Results follow HashMap iteration order, not alphabetical order, and
     * a null input throws from s.length().
     */
    public static List<String> match_substring(String s) {
        List<String> matches = new LinkedList<String>();
        for (String key : placeMap.keySet()) {
            if (key.regionMatches(true /*ignore case */, 0, s, 0, s.length()))
                matches.add(key);
        }
        return matches;

    }

    public static Set<String> getNames() {

        // The key set of the unmodifiable map, so callers can iterate it but any removal throws.
        return placeMap.keySet();
    }
    public static String getType(String key) {

        // Exact, case-sensitive lookup: "bank" gives "bank", while "Bank" or any unknown phrase
        // gives null.
        return placeMap.get(key);
    }

}
