/*
 * Geometry, grid and color helpers for map code built on Mapbox Point, which holds longitude as x
 * and latitude as y. Segment tests chain orientation into doIntersect into intersection, and
 * onSegment handles the collinear cases. Two raytrace variants list the grid cells a line crosses.
 * The color functions map a value between a minimum and a maximum onto a blue, cyan, green,
 * yellow, red ramp, and precomputeMyColorString builds the table that
 * getMyColorStringUsePreCompute indexes. Other helpers build circle outlines, keep moving
 * averages, send form POSTs and round decimals.
 */
package com.quatevik.krakendoa.presentation.activities

import android.graphics.Color
import com.mapbox.geojson.Point
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

val oneHundredMetersLng = 0.0011710973181871414
val oneHundredMetersLtd = 0.0009006574799603712

/*
 checks whether q lies within the bounding box of segment pr
 */
fun onSegment(p: Point, q: Point, r: Point): Boolean {
    // This is an inclusive box test and does not check that q lies on the line itself. For that
    // reason callers pair it with a zero orientation.
    return !(q.latitude() > max(p.latitude(), r.latitude()) || q.latitude() < min(
        p.latitude(),
        r.latitude()
    ) || q.longitude() > max(p.longitude(), r.longitude()) || q.longitude() < min(
        p.longitude(),
        r.longitude()
    )
            )
}

/**
 util function to find orientation of ordered triplet (p, q, r)
 */
fun orientation(p: Point, q: Point, r: Point): Int {
    // Cross product of (q - p) and (r - q), with longitude as x and latitude as y; its sign gives
    // the direction of the turn.
    val x =
        (q.longitude() - p.longitude()) * (r.latitude() - q.latitude()) - (q.latitude() - p.latitude()) * (r.longitude() - q.longitude())

    val orientation = when{
        // Values within 10E-18 (1e-17) of zero count as collinear, which absorbs floating-point
        // noise from nearly straight triplets.
        abs(x) < 10E-18->{0}//co-linear
        x > 0.0->{1}//counter-clockwise
        else->{2}//clockwise
    }
    return orientation
}

/*
 fun to check two line segment is doIntersects
 */
fun doIntersect(A: Point, B: Point, C: Point, D: Point): Boolean {

    val o1 = orientation(A, B, C)
    val o2 = orientation(A, B, D)
    val o3 = orientation(C, D, A)
    val o4 = orientation(C, D, B)
    // The first branch is the general case: C and D lie on opposite sides of AB, and A and B on
    // opposite sides of CD. The other branches catch collinear endpoints that touch the other
    // segment. For example, with lng,lat points A=(0,0), B=(2,0), C=(1,0), D=(3,0), all four
    // orientations are 0, and the C-on-AB branch returns true.
    when {
        (o1 != o2) && (o3 != o4) -> {
            return true
        }
        (o1 == 0 && onSegment(A, C, B)) -> //A, B and C are colinear and C lies on segment AB
            return true
        (o2 == 0 && onSegment(A, D, B)) -> // A, B and D are colinear and D lies on segment AB
            return true
        (o3 == 0 && onSegment(C, A, D)) -> // C, D and A are colinear and A lies on segment CD
            return true
        (o4 == 0 && onSegment(C, B, D)) -> // C, D and B are colinear and B lies on segment CD
            return true
        else -> {
            return false
        }
    }
}

/*
    intersection point of cross of two loci type lines
 */

fun intersection(A: Point, B: Point, C: Point, D: Point): Triple<Point, Double, Boolean> {

    // Returned whenever there is no single crossing point. The Boolean in the Triple carries the
    // real answer, and the angle slot is always 0.0.
    val emptyIntersectionPolarPoint = Point.fromLngLat(-180.0, 90.0)
    val angle = 0.0
    if (!doIntersect(A, B, C, D)) {
        return Triple(emptyIntersectionPolarPoint, angle, false)
    }
    // Gives the coefficients of the line a*lat + b*lng = c through both points. For example,
    // A=(lat 0, lng 0) and B=(lat 1, lng 1) give a=1, b=-1, c=0.
    fun lineParam(latA: Double, lngA: Double, latB: Double, lngB: Double): Triple<Double, Double, Double> {
        val a = lngB - lngA
        val b = latA - latB
        val c = a * (latA) + b * (lngA)
        return Triple(a, b, c)
    }

    val lineParamAB = lineParam(A.latitude(), A.longitude(), B.latitude(), B.longitude())
    val a1 = lineParamAB.first
    val b1 = lineParamAB.second
    val c1 = lineParamAB.third
    val lineParamCD = lineParam(C.latitude(), C.longitude(), D.latitude(), D.longitude())
    val a2 = lineParamCD.first
    val b2 = lineParamCD.second
    val c2 = lineParamCD.third
    // A near-zero determinant means parallel or identical lines. Overlapping collinear segments
    // pass doIntersect but still arrive here and return false.
    val determinant = a1 * b2 - a2 * b1
    val smallDecimalNum = 10E-8
    //check whether two lines are parallel
    if(abs(determinant) < smallDecimalNum){
        return Triple(emptyIntersectionPolarPoint, angle, false)
    }
    // By Cramer's rule, x solves for latitude and y for longitude, which is why the point is built
    // with fromLngLat(y, x).
    val x = (b2 * c1 - b1 * c2) / determinant
    val y = (a1 * c2 - a2 * c1) / determinant
    val intersectionPointLngLat = Point.fromLngLat(y, x)

    return Triple(intersectionPointLngLat, angle, true)

}

/**
 * Inclusive rectangle test with (startLat, startLng) as the lower corner and (endLat, endLng) as
 * the upper one. If a start value is greater than its end value, no point passes.
 */
fun isInside(currentPos: Point, startLat: Double, startLng: Double, endLat: Double, endLng: Double): Boolean{
    if(currentPos.latitude() < startLat)
        return false
    if(currentPos.longitude() < startLng)
        return false
    if(currentPos.latitude() > endLat)
        return false
    if(currentPos.longitude() > endLng)
        return false
    return true
}


/**
 * util: get circle points in lng-lat point
 * @param position/input center of circle (must be lng-lat field)
 * */
fun getCirclePointsLngLat(position: Point, radius: Double): ArrayList<Point> {
    // Steps of 45 degrees give 8 points around the center; the closing copy added at the end makes
    // 9.
    val degreesBetweenPoints = 45.0 //degrees between neighbouring points
    val numberOfPoints: Int = floor(360.0 / degreesBetweenPoints).toInt()
    // This is the angular distance on a sphere, so radius is taken in meters; for example, 6371 m
    // gives 0.001 rad.
    val distRadians: Double = radius / 6371000.0 // earth radius in meters
    val centerLatRadians: Double = position.latitude() * PI / 180
    val centerLonRadians: Double = position.longitude() * PI / 180
    val circlePoints =
        ArrayList<Point>() //array to hold all the points
    for (index in 0 until numberOfPoints) {
        val degrees: Double = (index * degreesBetweenPoints).toDouble()
        val degreeRadians: Double = degrees * PI / 180
        // Spherical destination-point formula. Bearing 0, at index 0, lands due north, and
        // bearings grow clockwise through east. Longitudes are not wrapped into -180..180.
        val pointLatRadians: Double =
            asin(
                sin(centerLatRadians) * cos(distRadians) + cos(centerLatRadians) * sin(
                    distRadians
                ) * cos(degreeRadians)
            )
        val pointLonRadians: Double =
            centerLonRadians + atan2(
                sin(degreeRadians) * sin(
                    distRadians
                ) * cos(centerLatRadians),
                cos(distRadians) - sin(centerLatRadians) * sin(
                    pointLatRadians
                )
            )
        val pointLat: Double = pointLatRadians * 180 / PI
        val pointLon: Double = pointLonRadians * 180 / PI
        val point = Point.fromLngLat(pointLon, pointLat)
        circlePoints.add(point)
    }
    //add the first items to the end of the array to complete loop
    circlePoints.add(circlePoints[0])
    return circlePoints
}

/**
 * Walks grid cells from (x0, y0) to (x1, y1), moving along one axis per step so that neighbouring
 * cells share an edge. It returns 1 + dx + dy cells; for example, (0,0) to (2,1) yields (0,0),
 * (1,0), (1,1), (2,1).
 */
fun raytrace(x0: Int, y0: Int, x1: Int, y1: Int, gridSize: Int): ArrayList<ArrayList<Int>> {
    val cellArray = arrayListOf<ArrayList<Int>>()
    var dx = abs(x1 - x0)
    var dy = abs(y1 - y0)

    var x = x0
    var y = y0

    var n = 1 + dx + dy
    var xInc = if (x1 > x0) 1 else -1
    var yInc = if (y1 > y0) 1 else -1
    // error starts at dx - dy, while its updates use the doubled dx and dy, which keeps the
    // half-cell comparison in integers. When error is exactly 0, the step goes along y.
    var error = dx - dy
    dx *= 2
    dy *= 2

    while (n > 0) {
        cellArray.add(arrayListOf(x, y))
        if (error > 0) {
            x += xInc
            error -= dy
        } else {
            y += yInc
            error += dx
        }
        n -= 1
    }
    return cellArray

}

/**
 * Cell walk for real-valued endpoints, using cells of the truncated coordinates. The array is
 * filled from its last index, so it runs from the end cell back to the start cell. For example,
 * (0.5,0.5) to (2.5,1.5) gives [(2,1),(1,1),(1,0),(0,0)].
 */
fun raytrace(x0: Double, y0: Double, x1: Double, y1: Double): Array<IntArray> {
    val dx = abs(x1 - x0)
    val dy = abs(y1 - y0)

    var x = x0.toInt()
    var y = y0.toInt()

    var n = 1
    val xInc: Int
    val tMaxX: Double
    var tMaxY: Double

    if (dx == 0.0) {
        xInc = 0
        tMaxX = Double.POSITIVE_INFINITY
    } else if (x1 > x0) {
        xInc = 1
        n += x1.toInt() - x0.toInt()
        // Distance to the next x boundary, scaled by dy so that the x and y crossing times share
        // the common scale dx*dy.
        tMaxX = ((x0.toInt() + 1 - x0) * dy)
    } else {
        xInc = -1
        n += x0.toInt() - x1.toInt()
        tMaxX = (x0 - x0.toInt()) * dy
    }


    var yInc: Int

    if (dy == 0.0) {
        yInc = 0
        // tMaxY holds the x crossing time minus the y crossing time, and infinite values force
        // every step onto the axis that moves. If both deltas are zero, n stays 1, so the single
        // cell is recorded before the NaN comparison can matter.
        tMaxY = tMaxX - Double.POSITIVE_INFINITY
    } else if (y1 > y0) {
        yInc = 1
        n += y1.toInt() - y0.toInt()
        tMaxY = tMaxX - ((y0.toInt() + 1 - y0) * dx)
    } else {
        yInc = -1
        n += y0.toInt() - y1.toInt()
        tMaxY = tMaxX - (y0 - y0.toInt()) * dx
    }

    val points = Array(n) { IntArray(2) }

    while (n > 0) {

        points[n - 1] = intArrayOf(x, y)

        // A positive value means the y boundary comes first, so the walk steps y and moves the
        // next y crossing dx later. Otherwise it steps x and moves the x crossing dy later.
        if (tMaxY > 0) {
            y += yInc
            tMaxY -= dx
        } else {
            x += xInc
            tMaxY += dy
        }
        n -= 1

    }
    return points
}

/**
 * calculate equivalent color code
 * @param maxPWR maximum level of data power level
 * @param minPWR minimum level of data power level
 * @param xValue current data level
 *
 * */

fun getMyColor(xValue: Float, maxPWR: Float, minPWR: Float): Int {
    // A fixed alpha of 65 out of 255 leaves every returned color mostly transparent.
    val alpha = 65

    val zone = xValue - minPWR
    val step = maxPWR - minPWR
    // delta places the value between 0 at minPWR and 1 at maxPWR, and each quarter ramps one
    // channel across 0..255. For example, min 0, max 100 and x 60 give delta 0.6, the third band:
    // red (60-50)/25*255 = 102, green 255, blue 50.
    val delta = zone / step

    var red = 0f
    var green = 0f
    var blue = 0f
    with(delta) {
        if (this <= 0.25) {
            red = 0f
            green =
                (zone / (step / 4)) * 255
            blue = 255f
        } else if (this <= 0.50) { //green
            red = 0f //0f
            green = 255f
            blue =
                (255f) - ((zone - step / 4) / (step / 4)) * 255
        } else if (this <= 0.75) { //yellow
            red = ((zone - step * 0.5f) / (step / 4)) * 255
            green = 255f
            blue = 50f + (0f)
        } else { //red
            red = 255f
            green = 255f - ((zone - step * 0.75f) / (step / 4)) * 255
            blue = 0f
        }
    }

    return Color.argb(alpha, red.toInt(), green.toInt(), blue.toInt())

}

/**
 * Uses the same four-band mapping as getMyColor but without alpha, formatted as lowercase #rrggbb;
 * x 60 on 0..100 gives #66ff32.
 */
fun getMyColorString(xValue: Float, maxPWR: Float, minPWR: Float): String {

    val zone = xValue - minPWR
    val step = maxPWR - minPWR
    val delta = zone/step

    var red = 0f
    var green = 0f
    var blue = 0f

    with(delta) {
        if (this <= 0.25) {
            red = 0f
            green = (zone /(step/4))*255
            blue = 255f
        }else if (this <= 0.50) { //green
            red = 0f
            green = 255f
            blue = (255f )-((zone-step/4)/(step/4))*255
        }else if (this <= 0.75) { //yellow
            red = ((zone-step*0.5f)/(step/4))*255
            green = 255f
            blue = 50f+(0f)
        }else
        {//red
            red	= 255f
            green = 255f - ((zone-step*0.75f) / ((step/4))) * 255
            blue = 0f
        }
    }

    val hexaDecimal = "#%02x%02x%02x".format(red.toInt(), green.toInt(), blue.toInt())

    return hexaDecimal
}

/**
 * Table-lookup version of getMyColorString: the band number times 256, plus the truncated ramp
 * value t, indexes the list. xValue must stay within minPWR..maxPWR so that t stays within 0..255;
 * for example, x 60 on 0..100 gives index 512 + 102 = 614.
 */
fun getMyColorStringUsePreCompute(xValue: Float, maxPWR: Float, minPWR: Float, preCompute: List<String>):  String {

    val zone = xValue - minPWR
    val step = maxPWR - minPWR
    val delta = zone/step

    if (delta <= 0.25) {
        val t= (zone / (step / 4)) *255
        return preCompute[t.toInt()]
    }
    else if (delta <= 0.50) { //green
        val t = ((zone-step/4)/(step/4))*255
        return preCompute[256+t.toInt()]
    } else if (delta <= 0.75) { //yellow
        val t = ((zone-step*0.5f)/(step/4))*255
        return preCompute[256*2+t.toInt()]
    } else
    {//red

        val t = ((zone-step*0.75f)/(step/4))*255
        return preCompute[256*3+t.toInt()]
    }
}

/**
 * Builds 4 bands of 256 hex strings in band order, following the channel formulas of
 * getMyColorString for each integer ramp step q.
 */
fun precomputeMyColorString(): ArrayList<String>{

    val result: ArrayList<String> = arrayListOf()


    for(p in 0 until  4){
        for(q in 0 until  256){
            when (p) {
                0 -> {
                    result.add("#%02x%02x%02x".format(0, q, 255))
                }
                1 -> {
                   // green
                    result.add("#%02x%02x%02x".format(0, 255, 255 - q))
                }
                2 -> {
                    //yellow
                    result.add("#%02x%02x%02x".format(q, 255, 50))
                }
                else -> {
                   // red
                    result.add("#%02x%02x%02x".format(255, 255 - q, 0))
                }
            }
        }
    }

    return result
}

/**
 * Returns a closure that keeps the last p values in its own list and returns their mean. Until p
 * values have arrived, it averages whatever it has; for example, p = 3 with inputs 1, 2, 3, 4
 * gives 1.0, 1.5, 2.0, 3.0.
 */
fun initMovingAverage(p: Int): (Double) -> Double {

    if(p < 1){

        throw IllegalArgumentException("Period must be a positive integer")

    }else {

        val list: MutableList<Double> = mutableListOf()

        val moving  = {value: Double ->

            list.add(value)
            if(list.size > p){
                // Dropping the oldest value keeps the window at exactly p values once it is full.
                list.removeAt(0)
            }

            list.average()
        }

        return moving
    }
}

@Throws(IOException::class)
fun sendPostRequest(serverEndPoint: String, id: String, time: String, slat: String, slng: String, elat: String, elng: String){

    // Construct the request data to be sent to the server
    var data = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8")
    // Each key and value passes through URLEncoder, so an & or = inside a value cannot split the
    // form fields.
    data += "&" + URLEncoder.encode("time", "UTF-8") + "=" + URLEncoder.encode(time, "UTF-8")
    data += "&" + URLEncoder.encode("slat", "UTF-8") + "=" + URLEncoder.encode(slat, "UTF-8")
    data += "&" + URLEncoder.encode("slng", "UTF-8") + "=" + URLEncoder.encode(slng, "UTF-8")
    data += "&" + URLEncoder.encode("elat", "UTF-8") + "=" + URLEncoder.encode(elat, "UTF-8")
    data += "&" + URLEncoder.encode("elng", "UTF-8") + "=" + URLEncoder.encode(elng, "UTF-8")

    val url = URL(serverEndPoint)
    // Connecting, writing and reading all block on the network, and Android rejects network work
    // on the main thread.
    val conn = url.openConnection() as HttpURLConnection

    conn.requestMethod = "POST"
    conn.doOutput = true
    OutputStreamWriter(conn.outputStream).use { wr ->
        wr.write(data)
        wr.flush()
    }

    // Get the server response
    try {
        // Reading waits for the server's reply. For error statuses HttpURLConnection throws
        // IOException here, and the exception propagates after finally disconnects.
        BufferedReader(InputStreamReader(conn.inputStream)).use { reader ->
            val sb = StringBuffer()
            var line: String? = null

            // Read Server Response
            while (reader.readLine().also { line = it } != null) {
                // Append server response in string
                sb.append(line)
            }
            reader.close()
        }
    } finally {
        conn.disconnect()
    }
}

fun round(value: Double, places: Int): Double {
    // Rounds halves away from zero using BigDecimal.valueOf, which works from the double's
    // shortest decimal string. So round(2.675, 2) gives 2.68 and round(-1.25, 1) gives -1.3.
    if (places < 0) throw IllegalArgumentException()

    var bd: BigDecimal = BigDecimal.valueOf(value)
    bd = bd.setScale(places, RoundingMode.HALF_UP)
    return bd.toDouble()
}
