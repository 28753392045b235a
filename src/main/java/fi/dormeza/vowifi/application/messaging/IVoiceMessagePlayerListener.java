/*
 * Callbacks from a voice message player: state changes and position updates, each with the message
 * URI, plus errors.
 */
package fi.dormeza.vowifi.application.messaging;

/*package*/ interface IVoiceMessagePlayerListener
{
	void onVoiceMessagePlayerStateChanged(VoiceMessagePlayer.State s, String uri);
	void onVoiceMessagePlayerPositionChanged(int s, int d, String uri);
	void onVoiceMessagePlayerError(int ec, String em);
}
