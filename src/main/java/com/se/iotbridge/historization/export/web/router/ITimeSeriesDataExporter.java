package com.se.iotbridge.historization.export.web.router;

/**
 * CSV exporter of another time-series database; the data buffer offers none.
 */
public interface ITimeSeriesDataExporter {
}
