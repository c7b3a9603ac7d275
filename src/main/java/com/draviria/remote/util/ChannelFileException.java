/*
 * Checked IOException subtype with no fields or constructors of its own.
 */
package com.draviria.remote.util;

import java.io.IOException;

public class ChannelFileException extends IOException {

}
