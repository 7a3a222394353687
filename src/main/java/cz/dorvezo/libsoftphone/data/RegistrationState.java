package cz.dorvezo.libsoftphone.data;

/**
 * Where an account stands with its SIP server.
 */
public enum RegistrationState
{
	None,
	InProgress,
	Registered,
	Unregistering,
	Error
}
