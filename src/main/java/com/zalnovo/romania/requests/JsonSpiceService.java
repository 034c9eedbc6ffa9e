package com.zalnovo.romania.requests;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

/**
 * Runs the JSON requests on a RestTemplate with Jackson's converter.
 */
public class JsonSpiceService extends JacksonSpringAndroidSpiceService {
}
