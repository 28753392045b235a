package fi.dormeza.rcssdk;

/**
 * Common type of the user agent listeners. RcsUseragent.addListener files a listener under every
 * sub-interface it implements: IRcsUseragentState, IRcsCapabilities and IRcsCall.
 */
public interface IRcsUseragent {
}
