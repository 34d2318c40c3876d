/*
 * Retrofit interface with one GET call to the Directions JSON endpoint; origin, destination and
 * key are sent as query parameters and the body comes back as a String.
 */
package com.zenletia.fakegps.rest;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface Directions {
    @GET("https://maps.googleapis.com/maps/api/directions/json")
    Call<String> getRoute(
            @Query("origin") String origin,
            @Query("destination") String destination,
            @Query("key") String key);
}
