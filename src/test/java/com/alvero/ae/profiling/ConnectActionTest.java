/*
 * Checks the host-and-port panel of the connect action. Input without a port is refused with a
 * message that gives the expected format. Input with a port is split into host and number.
 */
package com.alvero.ae.profiling;

import com.alvero.util.SnapshotException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConnectActionTest {
  @Test
  void connectTakesHostAndPortAndShowsWhatIsWrong() {
    ConnectAction.HostPortPanel panel = new ConnectAction.HostPortPanel();
    panel.hostPortInput.setText("localhost");
    SnapshotException wrong = assertThrows(SnapshotException.class, panel::onOk);
    assertEquals("Port must be specified (format \"host:port\")", wrong.getMessage());
    // Spaces before and after the text are dropped before it is split at the colon.
    panel.hostPortInput.setText(" localhost:10002 ");
    panel.onOk();
    assertEquals("localhost", panel.getHostPort().host);
    assertEquals(10002, panel.getHostPort().port);
  }
}
