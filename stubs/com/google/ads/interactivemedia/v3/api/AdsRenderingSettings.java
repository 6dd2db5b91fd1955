// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.AdsRenderingSettings.
package com.google.ads.interactivemedia.v3.api;

import java.util.List;
import java.util.Set;

public interface AdsRenderingSettings {

	void setUiElements(Set<UiElement> uiElements);

	void setMimeTypes(List<String> mimeTypes);
}
