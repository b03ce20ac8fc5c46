/*
 * Stands in for the voice-ad SDK's VAST tracking dispatcher: calls the tracking URLs of an ad's
 * events and of its progress offsets (in seconds and in percent) over HTTP.
 */
package com.pelrorio.vast;

import com.pelrorio.vast.model.VASTEvent;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VASTDispatcher {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Map<VASTEvent, List<String>> events;
    private final Map<Integer, List<String>> seconds;
    private final Map<Integer, List<String>> percents;

    public VASTDispatcher(Map<VASTEvent, List<String>> events, Map<Integer, List<String>> seconds, Map<Integer, List<String>> percents) {
        this.events = events;
        this.seconds = seconds;
        this.percents = percents;
    }

    public void dispatch(VASTEvent event) {
        track(events.get(event));
    }

    public void onProgress(int second) {
        track(seconds.get(second));
    }

    public void onProgressPercent(int percent) {
        track(percents.get(percent));
    }

    private static void track(List<String> urls) {
        for (String url : urls != null ? urls : Collections.<String>emptyList()) {
            CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            });
        }
    }
}
