package com.meldavia.thefasttrack;

import android.location.Location;

import com.meldavia.util.Log;

/**
 * Stateless helpers over positions in decimal degrees, courses in degrees clockwise from north,
 * and distances in metres.
 */
public final class FuncionesNauticas {
	
	//Calculo de la latidud del punto de cruce entre dos rectas.
	//l1 y L1, latitud y longitud del primer punto
	//l2, L2, latitud y longitud del segundo punto
	//d1, d2, angulos (cursos) de las direcciones de movimiento
	public double LatidudCruce (double _l1, double _L1, double _d1, double _l2, double _L2, double _d2)
	{
		//Aunque se sabe que más cerca la hipotesis de esfera que la del esferoide, ahora haremos los mismos
		//calculos que en recta posicion. Es decir, suponemos los valores de la formula para el centro de las corredera,
		//lo cual no es pocho en absoluto, ya que la escala se amplía de 1 en el ecuador a 1.06 en 37 grados.
		//Latidud media entre ls1 y ls2.
		double lm = (_l1 + _l2) / 2;
		//Diferencia entre latitud, longitud y distancia entre las dos posiciones
		double parte1 = (_L2 - _L1) * Math.cos(Math.toRadians(_d1)) * Math.cos(Math.toRadians(_d2)) * Math.cos(Math.toRadians (lm));
		// Crossing-point latitude from two positions and courses on a flat chart scaled by cos of
		// the mean latitude; near-parallel courses (sin(d1-d2) under 1e-6) return 0, which callers
		// cannot tell apart from a crossing on the equator.
		double parte2 = Math.sin(Math.toRadians(_d1)) * _l1 * Math.cos(Math.toRadians(_d2));
		double parte3 = Math.sin(Math.toRadians(_d2)) * _l2 * Math.cos(Math.toRadians(_d1));
		double parte4 = Math.sin(Math.toRadians(_d1 - _d2));
		double numerador = parte1 + parte2 - parte3;
		double d = 0;
		//Evitamos indeterminaciones
		if (Math.abs(parte4) < 0.000001) 
			d = 0;
		else
			d = numerador / parte4;
		return d;		
	}
	
	//Calculo de la longitud del punto de cruce de rectas
	//l1 y L1, latidud y longitud de la primera posicion
	//l2 y L2, latitud y longitud de la segunda posicion
	//d1 y d2, angulo rumbo de las verctas de movimiento
	public double LongitudCruce (double l1, double L1, double d1, double l2, double L2, double d2)
	{
		//Aunque se sabe que más cerca la hipotesis de esfera que la del esferoide, ahora haremos los mismos
		//calculos que en recta posicion. Es decir, suponemos los valores de la formula para el centro de las corredera,
		//lo cual no es pocho en absoluto, ya que la escala se amplía de 1 en el ecuador a 1.06 en 37 grados.
		//Latidud media entre ls1 y ls2.
		//Diferencia entre latitud, longitud y distancia entre las dos posiciones
		double lm = (l1 + l2) / 2;
		// Longitude counterpart of LatidudCruce; a mean latitude near the poles or near-parallel
		// courses both return 0 instead of dividing by almost zero.
		double parte1 = (l1 - l2) * Math.sin(Math.toRadians(d1)) * Math.sin(Math.toRadians(d2));
		double parte2 = Math.cos(Math.toRadians(lm));
		double parte3 = Math.sin(Math.toRadians(d1)) * L2 * Math.cos(Math.toRadians(d2));
		double parte4 = Math.sin(Math.toRadians(d2)) * L1 * Math.cos(Math.toRadians(d1));
		double parte5 = Math.sin(Math.toRadians(d1 - d2));
		double d = 0;
		//Evitamos indeterminaciones
		if (Math.abs(parte2) < 0.000001 || Math.abs(parte5) < 0.000001) 
			d = 0;
		else
		{
			double numerador = (parte1 / parte2) + parte3 - parte4;
			d = numerador / parte5;
		}
		return d;		
	}
	
	//Calculo de la distancia ente dos posiciones.
	//l1 y L1: latidud y longitud de la primera posicion
	//d1: angulo curso entre dicha posicion y la siguiente
	//l2 y L2: latidud y longitud de la segunda posicion
	public double Distancia(double l1, double L1, double d1, double l2, double L2)
	{
		//Aunque se sabe que más cerca la hipotesis de esfera que la del esferoide, ahora haremos los mismos
		//calculos que en recta posicion. Es decir, suponemos los valores de la formula para el centro de las corredera,
		//lo cual no es pocho en absoluto, ya que la escala se amplía de 1 en el ecuador a 1.06 en 37 grados.
		//Diferencias de latitud y longitud.
		double incLat = l2 - l1;
		double incLon = L2 - L1;
		//Si vamos navegando casi al este u oeste la distancia la calcularemos como un diferencial de longitud del centro de las correderas
		double parte1 = 0;
		// Between 80-100 and 260-280 degrees cos(d1) nears zero, so the distance comes from the
		// longitude change instead; each branch divides by the trigonometric term that stays large
		// there. Example: incLat 0.01 at course 0 gives 0.01*60*1852 = 1111.2 m.
		if ((d1 >= 80 && d1 <= 100) || (d1 >= 260 && d1 <= 280)) 
			parte1 = incLon * Math.cos(Math.toRadians(l1)) / Math.sin(Math.toRadians(d1));
		else
			parte1 = incLat / Math.cos(Math.toRadians(d1));
		//Grados a millas (60) y millas a metros (1852), todo de una sola vez.
		return 60 * parte1 * 1852;
	}
	
	//Calculamos la diferencia en valor absoluto entre dos rumbos
	public int DiferenciaRumbos (int _rumbo1, int _rumbo2)
	{
		int diferencia;
		//Ahora tenemos que calcular las diferencias entre  dos rumbos y saber qué esta más cerca.
		//podriamos calcular la diferncia por unidades de tiempo, al ser el tiempo un factor independiente
		//entre posición y posición. Así podriamos calcular el error como suma del diferencial de rumbo y
		//la velocidad en cada instante.
		//OJo, podriamos ponernos en los casos en que los rumbos menores de cero: -1
		//por los mayores de 359, ejen 359
		if (_rumbo1 < 0) _rumbo1 = _rumbo1 + 360;
		// Only one turn below zero is corrected, so inputs must lie in -360..359. Example: 350 and
		// 10 give 340, folded to 20.
		if (_rumbo2 < 0) _rumbo2 = _rumbo2 + 360;
		//Calculamos la diferencia
		if (_rumbo1 < _rumbo2)
			diferencia = _rumbo2 - _rumbo1;	
		else
			diferencia = _rumbo1 - _rumbo2;
		//Si la diferencia es mayor de 180, le restamos este de 360 para tomar el camino de 360º.
		if (diferencia > 180) diferencia = 360 - diferencia;
		return diferencia;
	}
	// Calculo de diferencia de dos rumbos en double
	public static double DiferenciaRumbos (double _rumbo1, double _rumbo2)
	{
		double diferencia;
		//Ahora tenemos que calcular las diferencias entre  dos rumbos y saber qué esta más cerca.
		//podriamos calcular la diferncia por unidades de tiempo, al ser el tiempo un factor independiente
		//entre posición y posición. Así podriamos calcular el error como suma del diferencial de rumbo y
		//la velocidad en cada instante.
		//OJo, podriamos ponernos en los casos en que los rumbos menores de cero: -1
		//por los mayores de 359, ejen 359
		if (_rumbo1 < 0) _rumbo1 = _rumbo1 + 360;
		// Same folding as the int version for fractional courses; the result is always 0..180 for
		// inputs in -360..359.
		if (_rumbo2 < 0) _rumbo2 = _rumbo2 + 360;
		//Calculamos la diferencia
		if (_rumbo1 < _rumbo2)
			diferencia = _rumbo2 - _rumbo1;	
		else
			diferencia = _rumbo1 - _rumbo2;
		//Si la diferencia es mayor de 180, le restamos este de 360 para tomar el camino de 360º.
		if (diferencia > 180) diferencia = 360 - diferencia;
		return diferencia;
	}
	
	//Calculamos la diferencia de dos rumbos pero indicando el signo.
	public int DiferenciaRumbosConSigno (int _rumbo1, int _rumbo2)
	{
		int diferencia;
		//Ahora tenemos que calcular las diferencias entre  dos rumbos y saber qué esta más cerca.
		//podriamos calcular la diferncia por unidades de tiempo, al ser el tiempo un factor independiente
		//entre posición y posición. Así podriamos calcular el error como suma del diferencial de rumbo y
		//la velocidad en cada instante.
		int signo = 1;
		//Calculamos la diferencia
		if (_rumbo1 < _rumbo2)
		{
			diferencia = _rumbo2 - _rumbo1;
			// Negative when _rumbo2 is larger on the raw scale; wrapping past 180 flips the sign.
			// Example: 10 and 350 give 340, folded to 20 with sign +1.
			signo = -1;
		}
		else
		{
			diferencia = _rumbo1 - _rumbo2;
			signo = 1;
		}
		//Si la diferencia es mayor de 180, le restamos este de 360 para tomar el camino de 360º. 
		//Además hay que cambiar el signo de la diferencia.
		if (diferencia > 180)
		{
			diferencia = 360 - diferencia;
			signo = signo * -1;
		}
		return diferencia * signo;
	}
	//Esta función devolverá TRUE si _rumbo3 está entre los otros dos o FALSE en caso contrario
	boolean EntreRumbos (double _rumbo1, double _rumbo2, double _rumbo3)
	{
		boolean entre = false;
		double _rumbomin,  _rumbomax;
		// A pair more than 180 apart is taken to span north, so the accepted arc is the one
		// through 0/360.
		if (_rumbo1 < _rumbo2) {
			_rumbomin = _rumbo1; _rumbomax = _rumbo2; }
		else
		{	_rumbomax = _rumbo1; _rumbomin = _rumbo2;		}
		//La situación de si el rumbo a calcular (_rumbo3) estará en una situación u otra respecto a otros
		//dos rumbos dependen de la posición de ambos.
		//El primero vemos si _rumbo1 y _rumbo2 están en el mismo hemisferio, es decir distan menos de 180 grados.
		//En este caso el el rumbo más pequeño es _rumbomin y el más grande es _rumbomax
		if ((_rumbomax - _rumbomin) < 180)
		{
			if (_rumbo3 >= _rumbomin && _rumbo3 <= _rumbomax) entre = true;
		}
		//Ahora en el caso de _rumbo1 y _rumbo2 estan en hemisferios diferentes, es decir distan más de 180 grados.
		else
		{
			if (_rumbo3 >= _rumbomax || _rumbo3 <= _rumbomin) entre = true;
		}
		return entre;
	}
	
	public static float AjustaRumbo(float paramRumbo) {
        float rumboAjustado = paramRumbo;
        // Values at 360 or above are reduced modulo 360, but only one turn is added below zero, so
        // inputs under -360 stay negative.
        if (paramRumbo >= 360) {
        	rumboAjustado = rumboAjustado %360;
        } else if (paramRumbo < 0) {
        	rumboAjustado += 360;
        }
        return rumboAjustado;
	}
	
	
	
	
	//  ###  VARIAS FUNCIONES QUE DEPENDEN DE LA LATIDUD  ###
	
	// Proyección hacia delante de la latitud
	public static double ProyectaLatidud (double _l1, double _L1, double _d1, double _dist1)
	{
		//Calculamos la distancia en grados (60 * 1852 metros por grado).
		double dlogprop = _dist1 / 111120;
		return _l1 + (dlogprop * Math.cos(Math.toRadians(_d1)));
	}
	
	// Proyección hacia delante de la longitud
	public static double ProyectaLongitud (double _l1, double _L1, double _d1, double _dist1)
	{
		//Calculamos la distancia calculada en Dec
		double ddist = _dist1 /111120;
		//La diferencia de longitudes.
		double dlon = (ddist * Math.sin(Math.toRadians(_d1))) / (Math.cos(Math.toRadians(_l1)));
		return _L1 + dlon;
	}

	//Comprueba si el punto de cruce (_lc, _Lc) cae dentro del rectángulo formado por
	//las posiciones (_ls1, _Ls1) y (_ls2, _Ls2), con un pequeño margen de tolerancia.
	public boolean HayCruce (double _ls1, double _Ls1, double _ls2, double _Ls2, double _lc, double _Lc)
	{
		double latMin, latMax;
		if (_ls1 > _ls2) {
			latMin = _ls2; latMax = _ls1; }
		else
		{	latMin = _ls1; latMax = _ls2;		}
		double lonMin, lonMax;
		if (_Ls1 > _Ls2) {
			lonMin = _Ls2; lonMax = _Ls1; }
		else
		{	lonMin = _Ls1; lonMax = _Ls2;		}
		// The box is widened by 0.1 % of each coordinate's size, so the margin grows with distance
		// from 0 in either hemisphere.
		return _lc + 0.001 * Math.abs(_lc) >= latMin && _lc <= latMax + 0.001 * Math.abs(latMax)
				&& _Lc + 0.001 * Math.abs(_Lc) >= lonMin && _Lc <= lonMax + 0.001 * Math.abs(lonMax);
	}
	
	//Calcula la distancia de círculo máximo utilizando directamente las latitudes y longitudes de los puntos
	//A partir de las latitudes y longitudes de los puntos calculamos la distancia por el arco de círculo máximo (Gran Circuit en inglés)
    public double adistance(double lat1, double lon1, double lat2, double lon2) {
        double dist;

        long radius = 6371000; // in meters
        double lat1_r = Math.toRadians(lat1);
        double lat2_r = Math.toRadians(lat2);
        double lon_diff_r = Math.toRadians(lon2 - lon1);

        double u = Math.sin(lat1_r) * Math.sin(lat2_r);
        double v = Math.cos(lat1_r) * Math.cos(lat2_r) * Math.cos(lon_diff_r);

        // Spherical law of cosines with radius 6371000 m; rounding can push u+v just above 1 for
        // nearly equal points, so it is kept at 1 and the distance is 0.
        dist = Math.acos(Math.min(1, u + v)) * radius;
        
        return dist;
        
    }
    
    //Calcula la distancia de círculo máximo utilizando directamente las latitudes y longitudes de los puntos
    public static double adistance(Location dp1, Location dp2) {
        double dist;

        long radius = 6371000; // in meters
        double lat1_r = Math.toRadians(dp1.getLatitude());
        double lat2_r = Math.toRadians(dp2.getLatitude());
        double lon_diff_r = Math.toRadians(dp2.getLongitude() - dp1.getLongitude());

        double u = Math.sin(lat1_r) * Math.sin(lat2_r);
        double v = Math.cos(lat1_r) * Math.cos(lat2_r) * Math.cos(lon_diff_r);

        // Same formula as the coordinate overload, kept at 1 the same way for nearly identical
        // points.
        dist = Math.acos(Math.min(1, u + v)) * radius;
        
        return dist;
        
    }
    
	double CalculaDemora(double _l1, double _L1, double _l2,
			double _L2) {
		double dp;
		double lm = (_l1 + _l2) / 2;
		// Flat-chart bearing from point 1 to point 2; atan covers only -90..90, so the quadrant
		// checks below shift it into 0..360. An equal latitude gives plus or minus 90 depending on
		// which way the longitude goes.
		if (Math.abs(_l2 - _l1) > 0.0000001) {
			dp = Math.toDegrees(Math.atan(((_L2 - _L1)
					* Math.cos(Math.toRadians(lm)) / (_l2 - _l1))));
		} else {
			if (_L1 < _L2) {
				dp = Math.toDegrees(Math.PI / 2);
			} else {
				dp = -1 * Math.toDegrees(Math.PI / 2);
			}
		}
		if (_l1 <= _l2 && _L1 <= _L2) {

		} else

		if (_l1 <= _l2 && _L1 >= _L2) {
			dp = dp + 360;
		} else {
			dp = dp + 180;
		}

		return dp;
	}


    
    public static double courseEvolution(Location loc1, Location loc2, Location loc3, Location loc4){
    	float bearing0 = loc1.bearingTo(loc2);
    	float bearing1 = loc3.bearingTo(loc4);
    	// Change of course between two legs, 0..180 degrees, using the double overload; bearingTo
    	// gives -180..180, which that overload folds to positive.
    	double courseEvolution = DiferenciaRumbos(bearing0, bearing1);
		return courseEvolution;
    }
    
	public boolean Convergen(double _l1, double _L1, double _d1, double _l2,
			double _L2, double _d2) {
		// Lo primero es calcular la demora para el segundo buque respecto al primero.
		double dp2;
		double lm = (_l1 + _l2) / 2;
		// atan covers only -90..90, so a second vessel to the south, or due west, is turned by 180.
		if (Math.abs(_l2 - _l1) > 0) {
			dp2 = Math.toDegrees(Math.atan(((_L2 - _L1)
					* Math.cos(Math.toRadians(lm)) / (_l2 - _l1))));
		} else {
			dp2 = Math.toDegrees(Math.PI / 2);
		}
		if (_l2 < _l1 || (_l2 == _l1 && _L2 < _L1)) dp2 += 180;
		// Rumbos relativos a la demora calculada.
		double d2dp2 = AjustaRumbo((int) (_d2 - dp2));
		double d1dp2 = AjustaRumbo((int) (_d1 - dp2));
		boolean convergen = ((d2dp2 < 180) && (d1dp2 < d2dp2))
				|| ((d2dp2 > 180) && (d1dp2 > d2dp2));
		return convergen;
	}

	// Otra función "Convergen", ésta por ángulo por proa, no ajustada por la demora real.
	public boolean ConvergenPorAngulo(double _d1, double _d2)  {
		// Con _d1 de 180 o más se considera que no convergen; si no, convergen con _d2 entre _d1 y
		// _d1+180.
		if (_d1 < 180) 
			return (_d2 >= AjustaRumbo((int) _d1+1) && _d2 <= AjustaRumbo((int) _d1+179)) || _d2 > _d1 && _d2 < AjustaRumbo((int) _d1+180);
		else
			return false;
	}
	
	
    /**
     * Proyecta una posición a partir de un punto de inicio, un rumbo y una distancia.
     * @param distance 	Distance to travel from start point in metres
     * @param bearing  	Angle to travel from start point in degrees
     * @param startLat 	Lattitude (Y axis) for start point in degrees
     * @param startLon 	Longtitude (X axis) for start point in degrees
     * @return Location with latitude and longitude in degrees
     */
    public Location project(double distance, double bearing, double startLat,
            double startLon) {
        // The provider string only labels the Location; only latitude and longitude are set.
        Location myLoc = new Location("dummy");
        double brngEnd = 0, latEnd = 0, lonEnd = 0, disRatio = 0;
        double[] endCoords = new double[2];
        disRatio = distance / EARTH_RADIUS_MTS;
        brngEnd = Math.toRadians(bearing);
        double startLatRad = Math.toRadians(startLat);
        lonEnd = Math.toRadians(startLon);

        // Spherical destination formula: disRatio is the angular distance in radians. Example:
        // 111195 m due north from 0,0 gives about 1 degree latitude.
        latEnd = Math.asin(Math.sin(startLatRad) * Math.cos(disRatio)
                + Math.cos(startLatRad) * Math.sin(disRatio) * Math.cos(brngEnd));
        lonEnd += Math.atan2(Math.sin(brngEnd) * Math.sin(disRatio)
                * Math.cos(startLatRad), Math.cos(disRatio) - Math.sin(startLatRad)
                * Math.sin(latEnd));

        lonEnd = Math.toDegrees(lonEnd);
        
        // Brings longitude back into -180..180 after the atan2 offset.
        if (lonEnd > 180.0 || lonEnd < -180.0){
        	lonEnd = lonEnd % 360;
        	if (lonEnd > 180.0){
        		lonEnd = lonEnd - 360.0;
        	} else if (lonEnd < -180.0) {
        		lonEnd = 360.0 + lonEnd; 
        	}
        }
        endCoords[0] = Math.toDegrees(latEnd);
        endCoords[1] = lonEnd;

        myLoc.setLatitude(endCoords[0]);
        myLoc.setLongitude(endCoords[1]);
        return myLoc;
    }
    
	/**
	 * Declared after its use in project; static fields are initialised before any call, so the
	 * order does not matter.
	 */
	private static int EARTH_RADIUS_MTS = 6371000;
	
    // ############   FUNCIONES DE CALCULOS DERIVADOS   ############
	
    /**
     * Vamos por Haversine Formula (great-circle distances between the two points)
     * Formula: a = sin²(Δlat/2) + cos(lat1).cos(lat2).sin²(Δlong/2)
     * 			c = 2.atan2(√a, √(1−a))
     * 			d = R . c where R is the radius of the earth
     * 
     * La distancia Haversine sólo se registra en el log; el valor devuelto es el de Location.distanceTo.
     * 
     * @param l1
     * @param l2
     * @return distance in metres.
     */
    public static double adistanceWGS84(Location l1, Location l2) {
        double lat1 = l1.getLatitude();
        double lon1 = l1.getLongitude();
        double lat2 = l2.getLatitude();
        double lon2 = l2.getLongitude();
        
        double dLat = Math.toRadians(lat2 - lat1);
        double dLong = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLong / 2) * Math.sin(dLong / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = EARTH_RADIUS_MTS * c;
        
        Log.d("TFT", "FuncionesNauticas. adistanceWGS84 distancia: " + d);
                
        // Returns the platform distance, not the spherical value d, which is only logged; changing
        // the return changes every caller's result.
        return l1.distanceTo(l2);
    }
    
}
