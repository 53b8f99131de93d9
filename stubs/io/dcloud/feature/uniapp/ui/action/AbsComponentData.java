// Stand-in for the uni-app host's plug-in API (the host can't be had here).
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
