package com.meldavia.thefasttrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Distances, bearings, course differences and crossings of FuncionesNauticas, checked against
 * values worked by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class FuncionesNauticasTest {

	private final FuncionesNauticas fn = new FuncionesNauticas();

	private static Location loc(double lat, double lon) {
		Location l = new Location("test");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	@Test
	public void distancesBetweenKnownPoints() {
		// One degree of a great circle on a 6371 km sphere, and a quarter of the equator.
		assertEquals(111194.93, fn.adistance(0, 0, 1, 0), 0.01);
		// Pi / 2 times 6371000 m is 10007543 m, a quarter of the equator.
		assertEquals(Math.PI / 2 * 6371000, FuncionesNauticas.adistance(loc(0, 0), loc(0, 90)), 0.01);
		// On the WGS84 ellipsoid a degree of latitude at the equator is about 110574 m.
		assertEquals(110574, FuncionesNauticas.adistanceWGS84(loc(0, 0), loc(1, 0)), 2);
		// Chart distance along the course: 0.01 degree north or east at the equator is 1111.2 m.
		assertEquals(1111.2, fn.Distancia(0, 0, 0, 0.01, 0), 0.001);
		// 0.01 degree is 0.6 minute, and 0.6 x 1852 m = 1111.2 m: a minute of arc counts as one
		// nautical mile.
		assertEquals(1111.2, fn.Distancia(0, 0, 90, 0, 0.01), 0.001);
		// The same place twice is 0 m, also where rounding takes the cosine just past 1.
		assertEquals(0, fn.adistance(-41.1, 174.8, -41.1, 174.8), 0);
		assertEquals(0, FuncionesNauticas.adistance(loc(-41.1, 174.8), loc(-41.1, 174.8)), 0);
	}

	@Test
	public void projectionThenDistanceBack() {
		// 1852 m at 45 from 40 N 3 W; measured back on the sphere the distance holds to 5 m and
		// the bearing to half a degree.
		double lat = FuncionesNauticas.ProyectaLatidud(40, -3, 45, 1852);
		double lon = FuncionesNauticas.ProyectaLongitud(40, -3, 45, 1852);
		assertEquals(1852, fn.adistance(40, -3, lat, lon), 5);
		assertEquals(45, fn.CalculaDemora(40, -3, lat, lon), 0.5);

		Location p = fn.project(10000, 300, 43.5, -8.2);
		assertEquals(10000, fn.adistance(43.5, -8.2, p.getLatitude(), p.getLongitude()), 0.01);
		// Crossing the antimeridian eastwards comes back into -180..180.
		Location east = fn.project(22239, 90, 0, 179.9);
		// 22239 m is 0.2 degree on the 6371 km sphere, so 179.9 + 0.2 = 180.1 comes back as
		// -179.9.
		assertEquals(-179.9, east.getLongitude(), 0.001);
	}

	@Test
	public void bearingQuadrants() {
		assertEquals(0, fn.CalculaDemora(0, 0, 1, 0), 1e-9);
		assertEquals(90, fn.CalculaDemora(0, 0, 0, 1), 1e-9);
		// At the equator one degree each way is a true diagonal, so each quadrant gives 45 degrees
		// off a cardinal point.
		assertEquals(135, fn.CalculaDemora(0, 0, -1, 1), 0.01);
		assertEquals(225, fn.CalculaDemora(0, 0, -1, -1), 0.01);
		assertEquals(270, fn.CalculaDemora(0, 0, 0, -1), 1e-9);
		assertEquals(315, fn.CalculaDemora(0, 0, 1, -1), 0.01);
	}

	@Test
	public void courseDifferencesWrapAroundNorth() {
		// The difference without sign is the smaller arc, 0..180: 350 and 10 are 20 apart, not
		// 340.
		assertEquals(20, fn.DiferenciaRumbos(350, 10));
		assertEquals(20, fn.DiferenciaRumbos(-10, 10));
		assertEquals(180, fn.DiferenciaRumbos(90, 270));
		// bearingTo gives -180..180: -170 and 170 are 20 apart across south.
		assertEquals(20, FuncionesNauticas.DiferenciaRumbos(-170.0, 170.0), 1e-9);
		// Signed difference of the first course from the second.
		assertEquals(20, fn.DiferenciaRumbosConSigno(10, 350));
		// Signed difference, wrapped to -180..180: 350 - 10 = 340 becomes -20.
		assertEquals(-20, fn.DiferenciaRumbosConSigno(350, 10));
		assertEquals(-30, fn.DiferenciaRumbosConSigno(60, 90));

		// AjustaRumbo puts a course in 0..360 with 360 itself becoming 0.
		assertEquals(350f, FuncionesNauticas.AjustaRumbo(-10f), 1e-6);
		assertEquals(0f, FuncionesNauticas.AjustaRumbo(360f), 1e-6);
		assertEquals(359.5f, FuncionesNauticas.AjustaRumbo(359.5f), 1e-6);

		// The third course lies on the arc from the first clockwise to the second, also across
		// north; 180 is outside 350..10.
		assertTrue(fn.EntreRumbos(10, 50, 30));
		assertTrue(fn.EntreRumbos(350, 10, 0));
		assertFalse(fn.EntreRumbos(350, 10, 180));
	}

	@Test
	public void crossingOfTwoCourses() {
		// From 0,0 heading 45 and from 0,2 heading 315 the tracks meet at 1,1.
		assertEquals(1, fn.LatidudCruce(0, 0, 45, 0, 2, 315), 1e-9);
		assertEquals(1, fn.LongitudCruce(0, 0, 45, 0, 2, 315), 1e-9);
		// 1,1 lies in the box from 0,0 to 2,2; 3,1 is outside it.
		assertTrue(fn.HayCruce(0, 0, 2, 2, 1, 1));
		assertFalse(fn.HayCruce(0, 0, 2, 2, 3, 1));
		// A crossing on the south edge of a box south-west of 0,0
		assertTrue(fn.HayCruce(0, 0, -2, -2, -2, -1));
	}

	@Test
	public void convergingCourses() {
		// Heading south at the second vessel, 1 degree to the south, which heads west across the bow
		assertTrue(fn.Convergen(0, 0, 180, -1, 0, 270));
		// By the angle off the bow: a second vessel between the first's angle and 180 more
		assertTrue(fn.ConvergenPorAngulo(90, 150));
		// Angles off the bow count only from the first angle to 180 more: 150 is within 90..270,
		// 300 is not.
		assertFalse(fn.ConvergenPorAngulo(90, 300));
	}
}
