package com.galbezo.plugin.util;

import com.galbezo.plugin.models.ChargePointCategory;
import com.galbezo.plugin.models.NMConnector;
import com.galbezo.plugin.models.NMModels;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds a string which represents the right charge point icon („pin“) based on the users needs.
 * The following is the general syntax of the builder:
 * ChargePointIcon <- CONN-STATUS ("-favorite"|"-wallbox")?
 * <br>CONN-STATUS <- STATUS ("-" STATUS)?
 */
public class ChargePointIconBuilder {

  /**
   * Orders by label only when one of the two is "links" (ignoring case); all other pairs compare
   * equal. Collections.sort is stable, so those keep their order. For example, ["rechts", "links"]
   * becomes ["links", "rechts"].
   */
  class ConnectorLabelComparator implements Comparator<NMConnector> {
    @Override
    public int compare(NMConnector v1, NMConnector v2) {
      if (v1.label != null && v2.label != null) {
        if (v1.label.equalsIgnoreCase("links") || v2.label.equalsIgnoreCase("links")) {
          return v1.label.compareToIgnoreCase(v2.label);
        }
      }
      return 0;
    }
  }

  private String status;
  private String favorite;
  private boolean isWallbox;

  /**
   * Constructor.
   */
  public ChargePointIconBuilder() {
    status = "";
    favorite = "";
    isWallbox = false;
  }

  /**
   * Special treatment for the EWE connector mapping:
   * Pass the two connectors of a charge point to display a combined icon.
   * The first two connectors of the list (after sorting by label) are used.
   *
   * @param connectors EWEs connector list.
   * @return Builder object.
   */
  public ChargePointIconBuilder connectors(List<NMConnector> connectors) {
    //Sort connector list by connector label ASC
    Collections.sort(connectors, new ConnectorLabelComparator());

    // Needs at least two connectors; any beyond the first two are ignored. The sort reorders the
    // given list in place, and a list from Arrays.asList writes through to the backing array.
    status = connectors.get(0).status.getMappedIconStatus().toString().toLowerCase() + "-" + connectors.get(1).status.getMappedIconStatus().toString().toLowerCase();
    return this;
  }

  /**
   * Creates a charge point status result from the connector array passed.
   * Sets the according two digit status String (x-y) based on how many connectors are available.
   *
   * @param connectors Connector list of the charge point.
   * @return Builder object.
   */
  public ChargePointIconBuilder connectorStatusMapping(List<NMConnector> connectors) {
    // Only exact AVAILABLE counts. With 4 connectors and 3 available the result is
    // "available-occupied". With 2 available it is "occupied-occupied". An empty list gives
    // "available-available". Raw status names are used here, not the mapped icon status.
    int availableStatusCount = 0;
    for (int i = 0; i < connectors.size(); i++) {
      if (connectors.get(i).status == NMModels.Status.AVAILABLE) {
        availableStatusCount++;
      }
    }

    if (availableStatusCount == connectors.size()) {
      status = NMModels.Status.AVAILABLE.toString().toLowerCase() + "-" + NMModels.Status.AVAILABLE.toString().toLowerCase();
    } else if (connectors.size() - availableStatusCount == 1) {
      status = NMModels.Status.AVAILABLE.toString().toLowerCase() + "-" + NMModels.Status.OCCUPIED.toString().toLowerCase();
    } else {
      status = NMModels.Status.OCCUPIED.toString().toLowerCase() + "-" + NMModels.Status.OCCUPIED.toString().toLowerCase();
    }

    return this;
  }

  /**
   * Sets the simple aggregated status of the charge point.
   *
   * @param aggregatedStatus Aggregated Status.
   * @return Builder object.
   */
  public ChargePointIconBuilder aggregatedStatus(NMModels.Status aggregatedStatus) {
    // A missing status is shown as unavailable.
    if (aggregatedStatus == null) {
      status = NMModels.Status.UNAVAILABLE.toString().toLowerCase();
    } else {
      status = aggregatedStatus.getMappedIconStatus().toString().toLowerCase();
    }
    return this;
  }

  /**
   * Sets the charge point to a favorite.
   *
   * @return Builder object.
   */
  public ChargePointIconBuilder favorite(boolean isFavorite) {
    // Passing false leaves an earlier favorite setting in place.
    if (isFavorite) {
      this.favorite = "-favorite";
    }
    return this;
  }

  /**
   * Sets the charge point to a Wallbox.
   *
   * @return Builder object.
   */
  public ChargePointIconBuilder wallbox(ChargePointCategory markerCategory) {
    this.isWallbox = (markerCategory == ChargePointCategory.WALLBOX);
    return this;
  }

  /**
   * Generates the final pin marker which represents the charge point.
   *
   * @return Pin as a String.
   */
  public String build() {
    // Favorite wins over wallbox, so a favorite wallbox yields e.g. "available-favorite" with no
    // "-wallbox".
    if (favorite.length() > 0) {
      return status + favorite;
    }
    if (isWallbox) {
      return status + "-wallbox";
    }
    return status;
  }
}
