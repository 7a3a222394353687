/*
 * Turns the JSON text of a directions answer into a tree of routes, legs and steps, each built by
 * its own constructor from the matching JSON object. A missing "routes", "legs" or "steps" array
 * gives an empty list, and a missing leg distance gives null. A missing step location, polyline,
 * lat or lng throws JSONException, which parseFromString rethrows as IOException. The getters
 * return the internal lists themselves.
 */
package cz.dorvezo.softphone.wifimap;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The directions web service's answer: its routes, each with legs made of steps.
 */
public class DirectionApiResult
{
	private final List<Route> mRoutes = new ArrayList<>();

	/**
	 * @throws IOException when the text is no JSON answer
	 */
	@NonNull
	public static DirectionApiResult parseFromString(@NonNull String json) throws IOException
	{
		try
		{
			DirectionApiResult result = new DirectionApiResult();
			// optJSONArray gives null when "routes" is absent or is not an array, and the loop
			// condition then stops at once, leaving an empty result. Text that is not a JSON
			// object makes the JSONObject constructor throw.
			JSONArray routes = new JSONObject(json).optJSONArray("routes");
			for (int i = 0; routes != null && i < routes.length(); i++)
				result.mRoutes.add(new Route(routes.getJSONObject(i)));
			return result;
		}
		catch (JSONException e)
		{
			// Callers need to catch only IOException, with the JSONException as its cause.
			throw new IOException(e);
		}
	}

	@NonNull
	public List<Route> getRoutes()
	{
		return mRoutes;
	}

	public static class Route
	{
		private final List<Leg> mLegs = new ArrayList<>();

		Route(@NonNull JSONObject json) throws JSONException
		{
			JSONArray legs = json.optJSONArray("legs");
			for (int i = 0; legs != null && i < legs.length(); i++)
				mLegs.add(new Leg(legs.getJSONObject(i)));
		}

		@NonNull
		public List<Leg> getLegs()
		{
			return mLegs;
		}

		public static class Leg
		{
			private final List<Step> mSteps = new ArrayList<>();
			private final Distance mDistance;

			Leg(@NonNull JSONObject json) throws JSONException
			{
				JSONArray steps = json.optJSONArray("steps");
				for (int i = 0; steps != null && i < steps.length(); i++)
					mSteps.add(new Step(steps.getJSONObject(i)));
				JSONObject distance = json.optJSONObject("distance");
				// optString gives "" when "text" is absent, so a Distance can hold empty text;
				// getDistance returns null only when the whole "distance" object is missing.
				mDistance = distance == null ? null : new Distance(distance.optString("text"));
			}

			@NonNull
			public List<Step> getSteps()
			{
				return mSteps;
			}

			public Distance getDistance()
			{
				return mDistance;
			}

			public static class Distance
			{
				private final String mText;

				Distance(String text)
				{
					mText = text;
				}

				public String getText()
				{
					return mText;
				}
			}

			public static class Step
			{
				private final Location mStart;
				private final Location mEnd;
				private final EncodedPolyline mPolyline;

				Step(@NonNull JSONObject json) throws JSONException
				{
					// getJSONObject throws when start_location, end_location or polyline is
					// missing, which fails the whole parse instead of skipping the step.
					mStart = new Location(json.getJSONObject("start_location"));
					mEnd = new Location(json.getJSONObject("end_location"));
					// The points stay in encoded form; decoding them is left to the caller.
					mPolyline = new EncodedPolyline(json.getJSONObject("polyline").optString("points"));
				}

				public Location getStartLocation()
				{
					return mStart;
				}

				public Location getEndLocation()
				{
					return mEnd;
				}

				public EncodedPolyline getPolyline()
				{
					return mPolyline;
				}

				public static class Location
				{
					private final double mLat;
					private final double mLng;

					Location(@NonNull JSONObject json) throws JSONException
					{
						// getDouble throws when a coordinate is missing, which fails the step and
						// with it the whole answer.
						mLat = json.getDouble("lat");
						mLng = json.getDouble("lng");
					}

					public double getLat()
					{
						return mLat;
					}

					public double getLng()
					{
						return mLng;
					}
				}

				/**
				 * The step's way in the encoded polyline format, see {@link OverviewPolyLineDecoder}.
				 */
				public static class EncodedPolyline
				{
					private final String mPoints;

					EncodedPolyline(String points)
					{
						mPoints = points;
					}

					public String getPoints()
					{
						return mPoints;
					}
				}
			}
		}
	}
}
