package ibox.pro.sdk.external.hardware.reader;

import java.io.Serializable;

/**
 * Marker interface for TTK reader settings.
 */
public interface ISettings extends Serializable {
}
