/*
 * Validates and adjusts the four corners of a quadrilateral crop selection while a corner is being
 * dragged. Corners are indexed 0..3 around the shape, so a corner's neighbours are at index±1 mod
 * 4 and its opposite corner is at index+2 mod 4. isValidMove tries the proposed point in a copy of
 * the corners and checks its distance to the neighbours and the signed corner angles.
 * isValidMoveWithinLimits checks the diagonal length and axis limits set by the other corners
 * instead. calculateDiagonals produces the pair of lengths that calculateLimit and clipPoints
 * consume, and clipPoints changes the caller's points in place.
 */
package one.zoop.sdk.scanner.ui.core.components.crop_handler

import android.graphics.PointF
import android.util.Log
import kotlin.math.acos
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object PointsManipulation {
    /**
     * Minimum diagonal length, in the points' own units, shared by calculateLimit and
     * isValidMoveWithinLimits.
     */
    private val minDiagonalThreshold = 80;
    /**
     * Smallest signed corner angle, in degrees, that isValidMove accepts.
     */
    private val ANGLE_THRESHOLD = 7

    private fun PointF.distanceTo(other: PointF): Float {
        val dx = x - other.x
        val dy = y - other.y
        return sqrt(dx * dx + dy * dy)
    }

    // Moves this point in place by -other
    private fun PointF.subtract(other: PointF) {
        x -= other.x
        y -= other.y
    }

    // Moves this point in place by other
    private fun PointF.add(other: PointF) {
        x += other.x
        y += other.y
    }

    /**
     * Returns true only when the dragged point keeps more than 20 units of x and y clearance from
     * the reference corners in vector2 chosen by index, and both diagonals exceed
     * minDiagonalThreshold. A null array or a null entry counts as 0. Example for index 0: vector1
     * (100,50), vector2[3].x 140 and vector2[1].y 90 give x 40 and y 40, so the result is true if
     * both diagonals exceed 80. An index outside 0..3 leaves x and y at 0, so the result is false.
     */
    fun calculateLimit(vector1:PointF, vector2:Array<PointF?>?, index:Int,diagonal1: Float,diagonal2: Float): Boolean {
        var (x, y) = listOf(0f, 0f)
        when(index){
            0->{
                x = (vector2?.get(3)?.x?:0f) - vector1.x
                y = (vector2?.get(1)?.y?:0f) - vector1.y
            }
            1->{
                x = (vector2?.get(3)?.x?:0f) - vector1.x
                y = vector1.y - (vector2?.get(0)?.y?:0f)
            }
            2->{
                x = vector1.x - (vector2?.get(1)?.x?:0f)

                y = vector1.y - (vector2?.get(3)?.y?:0f)
            }
            3->{
                x = vector1.x - (vector2?.get(0)?.x?:0f)

                y = (vector2?.get(2)?.y?:0f) - vector1.y

            }
        }
        Log.d(DrawView.DEBUG_LOG,"X:$x Y:$y Diag1:$diagonal1 Diag:$diagonal2")

        return (x>20 && y >20 && diagonal1> minDiagonalThreshold && diagonal2>minDiagonalThreshold)

    }

    /**
     * Rejects the move when the new point comes within minDiagonalThreshold of the opposite
     * corner, or crosses the x or y limit taken from the other corners. Example for corner 0: with
     * points[1].x 300, points[2].x 280, points[2].y 400 and points[3].y 380, the limits are x 280
     * and y 380, so (120,40) passes and (290,40) fails.
     */
    fun isValidMoveWithinLimits(index:Int,
                    points: Array<PointF>,
                    currentPoint: PointF
    ): Boolean {
        val adjacentPointsIdx = listOf((index + 1) % 4, (index + 3) % 4)
        val oppositePointIdx = (index + 2) % 4

        // the diagonal to the opposite corner must not get too short
        val oppositePointRestricted : PointF = points[oppositePointIdx]
        val diagonal = calculateDistance(currentPoint,oppositePointRestricted)
        Log.d(DrawView.DEBUG_LOG,diagonal.toString())
        if (diagonal < minDiagonalThreshold) {
            return false
        }


        // the moved corner may not cross the limits given by its neighbouring corners
        var (x,y)= listOf(0f,0f)
        when(index){
            0->{
                x = min(points[1].x,points[2].x)
                y = min(points[2].y,points[3].y)
            }
            1->{

                x = max(points[0].x,points[3].x)
                y = min(points[2].y,points[3].y)
            }
            2->{

                x = max(points[0].x,points[3].x)
                y = max(points[0].y,points[1].y)
            }
            3->{

                x = min(points[1].x,points[2].x)
                y = max(points[0].y,points[1].y)
            }
        }
        // Corners 0 and 3 may not pass right of x and corners 1 and 2 not left of it; corners 2
        // and 3 may not go to a smaller y and corners 0 and 1 not to a larger one.
        if( ((index==0||index==3)&&currentPoint.x>x) ||
            ((index==1||index==2)&&currentPoint.x<x) ||
            ((index==2||index==3)&&currentPoint.y<y) ||
            ((index==0||index==1)&&currentPoint.y>y)){
            return false
        }
//        else if boundary conditions are fulfilled then
     return true
    }
    //Validation functions
    private fun calculateEuclideanDistance(point1: PointF, point2: PointF): Float {
        val deltaX = point2.x - point1.x
        val deltaY = point2.y - point1.y
        return sqrt(deltaX * deltaX + deltaY * deltaY)
    }

    /**
     * Judges the shape as it would be after the move; only a copy of the array gets the new point,
     * so the caller's array is left unchanged.
     */
    fun isValidMove(
        index: Int,
        points: Array<PointF>,
        currentPoint: PointF
    ): Boolean {
        val newPoints = points.copyOf()
        newPoints[index] = currentPoint
        val newAngles = calculateAngles(newPoints)
        Log.d("angle debug" ,"angle between ${newAngles.contentToString()}")
        // The neighbours at index±1 wrap using points.size, so corner 0 is compared with corners 1
        // and 3.
        val minDistance = 185f // Define the minimum distance between points


// Check if the new point is too close to either of its neighbouring points
        if (calculateEuclideanDistance(points[(index + 1) % points.size], currentPoint) < minDistance ||
            calculateEuclideanDistance(points[(index - 1 + points.size) % points.size], currentPoint) < minDistance
        ) {

            return false// Point is too close to a neighbouring point
        }
        // Every corner angle must stay within the allowed range
        for (corner in 0 until 4) {
            // A corner turning the opposite way gets a negative angle from calculateAngles, which
            // is below ANGLE_THRESHOLD; accepted angles run from 7 to 140 degrees inclusive.
            if (newAngles[corner] < 0 || newAngles[corner] < ANGLE_THRESHOLD || newAngles[corner] > 140) {
                return false
            }
        }
        return true // Point is in a valid position
    }

    /**
     * For each corner, takes acos of the normalised dot product of the vectors to the previous and
     * next corners, then gives the result the sign of their 2D cross product. Example: corner
     * (0,0) with previous (10,0) and next (0,10) gives dot 0 and angle 90; the cross product is
     * 100, so the result is +90.
     */
    private fun calculateAngles(points: Array<PointF>): DoubleArray {
        val angles = DoubleArray(4)

        for (index in 0 until 4) {
            val previousPointIndex = (index + 3) % 4
            val nextPointIndex = (index + 1) % 4
            val ab_vector = PointF(points[previousPointIndex].x - points[index].x, points[previousPointIndex].y - points[index].y)
            val bc_vector = PointF(points[nextPointIndex].x - points[index].x, points[nextPointIndex].y - points[index].y)

            val dotProduct = ab_vector.x * bc_vector.x + ab_vector.y * bc_vector.y
            val ab_magnitude = sqrt(ab_vector.x*ab_vector.x + ab_vector.y*ab_vector.y)
            val bc_magnitude = sqrt(bc_vector.x*bc_vector.x + bc_vector.y*bc_vector.y)

            // If a neighbour coincides with the corner, both the product and the magnitude are 0,
            // and the angle becomes NaN.
            val cosTheta = dotProduct / (ab_magnitude * bc_magnitude)
            val angleRadians = acos(cosTheta).toDouble()

            val crossProduct = (ab_vector.x * bc_vector.y) - (ab_vector.y * bc_vector.x)
            val angleDegrees = if (crossProduct >= 0) Math.toDegrees(angleRadians) else -Math.toDegrees(angleRadians)

            angles[index] = angleDegrees
        }
        return angles
    }




    private fun calculateDistance(point1: PointF, point2: PointF): Float {
        val dx = point1.x - point2.x
        val dy = point1.y - point2.y
        return sqrt(dx * dx + dy * dy)
    }
    /**
     * True when the path from lineStart through point to lineEnd is at most 5 units longer than
     * the segment itself, which means the point lies on or very near the segment.
     */
    private fun isPointOnLine(point: PointF, lineStart: PointF, lineEnd: PointF): Boolean {
        val distanceToStart = calculateDistance(lineStart, point)
        val distanceToEnd = calculateDistance(lineStart, lineEnd)
        val distancePointToEnd = calculateDistance(lineEnd, point)
        val tolerance = 5

        return abs(distanceToStart + distancePointToEnd - distanceToEnd) <= tolerance
    }

    fun midpoint(a: PointF, b: PointF): PointF {
        return PointF((a.x + b.x) / 2, (a.y + b.y) / 2)
    }

    /**
     * Packs the lengths of diagonals 0–2 and 1–3 into x and y, which is the form calculateLimit
     * and clipPoints take.
     */
    fun calculateDiagonals(points: Array<PointF>):PointF{
        val diagonal1 = points[0].distanceTo(points[2]);
        val diagonal2 = points[1].distanceTo(points[3]);
        return PointF(diagonal1,diagonal2)
    }

    /**
     * The bounds are strict, so a point exactly on 0 or on the width or height is rejected.
     */
    fun  checkPosition(localPosition:PointF,imageWidth:Int,imageHeight:Int):Boolean{
        return(localPosition.x < imageWidth &&
                localPosition.y < imageHeight && localPosition.x >0 && localPosition.y >0)
    }

    /**
     * Mutates the given points in place, and a null array does nothing. When diagonal 0–2 is below
     * 82, corner 0 moves by (-30,-20) and corner 2 by (+30,+20). When diagonal 1–3 is below 82,
     * corner 1 moves by (+50,+50) and corner 3 by (-50,-50). Example: corners 0 (100,100) and 2
     * (150,150) give a diagonal of about 70.7, so they become (70,80) and (180,170).
     */
    fun clipPoints(diagonals: PointF, updatedPoints:Array<PointF>?) {
        val x  = 30f
        val y = 20f
        val clipBy = PointF(x,y)
//        if a diagonal is too short, push its two corners apart
        if (diagonals.x  < 82 ){//diag1
            updatedPoints?.get(0)?.subtract(clipBy)
            updatedPoints?.get(2)?.add(clipBy)
        }
        if(diagonals.y < 82){ //diag2
            updatedPoints?.get(1)?.add(PointF(50f,50f))
            updatedPoints?.get(3)?.subtract(PointF(50f,50f))
        }
    }


}
