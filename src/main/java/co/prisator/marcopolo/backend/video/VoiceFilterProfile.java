/*
 * Enumerates the selectable voice filters, each with a display label, a pitch ratio and a robot
 * flag, and translates each into an AudioEffect constant.
 */
package co.prisator.marcopolo.backend.video;

import co.prisator.hbmx.AudioEffect;

public enum VoiceFilterProfile
{

	NORMAL( "No effect", 1.0f, false ),
	ROBOT_EFFECT( "Robot voice", 1.1f, true ),
	HELIUM( "Helium voice", 0.7f, false ),
	MACHO( "Macho voice", 1.4f, false ),
	ECHO( "Echo", 1.0f, false ),
	GOD( "God", 1.0f, false ),
	CHORUS( "Chorus", 1.0f, false ),
	CYBORG( "Cyborg", 1.0f, false ),
	GADGET( "Gadget", 1.0f, false ),
	EXCITED( "Excited", 1.0f, false ),
	KAPUT( "Kaput", 1.0f, false ),
	WACKO( "Wacko", 1.0f, false );

	private String _description;
	private float _pitchRatio;

	private boolean _robotEffect;

	VoiceFilterProfile( String description, float pitchRatio, boolean robotEffect )
	{
		this._description = description;
		this._pitchRatio = pitchRatio;
        this._robotEffect = robotEffect;
	}

	public final AudioEffect getEffect()
	{
		AudioEffect effect;
		// Each constant maps to the AudioEffect of the same name, except ROBOT_EFFECT, which maps
		// to ROBOT; NORMAL and any constant without its own case fall to NONE, so a constant added
		// later without a case yields no effect instead of failing.
		switch ( this )
		{
			case ROBOT_EFFECT:
				effect = AudioEffect.ROBOT;
				break;
			case HELIUM:
				effect = AudioEffect.HELIUM;
				break;
			case MACHO:
				effect = AudioEffect.MACHO;
				break;
			case ECHO:
				effect = AudioEffect.ECHO;
				break;
			case GOD:
				effect = AudioEffect.GOD;
				break;
			case CHORUS:
				effect = AudioEffect.CHORUS;
				break;
			case CYBORG:
				effect = AudioEffect.CYBORG;
				break;
			case GADGET:
				effect = AudioEffect.GADGET;
				break;
			case EXCITED:
				effect = AudioEffect.EXCITED;
				break;
			case KAPUT:
				effect = AudioEffect.KAPUT;
				break;
			case WACKO:
				effect = AudioEffect.WACKO;
				break;
			case NORMAL:
			default:
				effect = AudioEffect.NONE;
				break;
		}
		return effect;
	}

	@Override
	public final String toString()
	{
		// Returns the description, so string conversion shows "Helium voice" for HELIUM instead of
		// the constant name.
		return "" + _description;
	}
}
