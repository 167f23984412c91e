package com.britefen.note.paint.utils

import kotlin.math.abs

/**
 * Fits y = a0 + a1*x + ... + am*x^m to the points (x[i], y[i]) by least squares. The normal
 * equations are solved by Gaussian elimination with partial pivoting. At least m + 1 points with
 * distinct x are needed; fewer leave the system singular and the affected coefficients at 0.
 */
class LeastSquareMethod(private val x: DoubleArray, private val y: DoubleArray, private val m: Int) {

    // coefficient[k] multiplies x^k
    private val coefficient = DoubleArray(m + 1)

    init {
        val n = m + 1
        val a = Array(n) { DoubleArray(n + 1) }
        // sums[k] = sum of x^k over the points, for k up to 2m
        val sums = DoubleArray(2 * m + 1)
        for (i in x.indices) {
            var p = 1.0
            for (k in 0..2 * m) {
                sums[k] += p
                if (k < n) a[k][n] += p * y[i]
                p *= x[i]
            }
        }
        for (r in 0 until n) {
            for (c in 0 until n) {
                a[r][c] = sums[r + c]
            }
        }
        for (col in 0 until n) {
            var pivot = col
            for (r in col + 1 until n) {
                if (abs(a[r][col]) > abs(a[pivot][col])) pivot = r
            }
            if (abs(a[pivot][col]) < 1e-12) continue
            val t = a[pivot]
            a[pivot] = a[col]
            a[col] = t
            for (r in 0 until n) {
                if (r == col) continue
                val f = a[r][col] / a[col][col]
                for (c in col..n) {
                    a[r][c] -= f * a[col][c]
                }
            }
        }
        for (k in 0 until n) {
            coefficient[k] = if (abs(a[k][k]) < 1e-12) 0.0 else a[k][n] / a[k][k]
        }
    }

    // The fitted y at x.
    fun fit(x: Double): Double {
        var result = 0.0
        for (k in m downTo 0) {
            result = result * x + coefficient[k]
        }
        return result
    }

    /**
     * The x whose fitted value is y, by Newton's method started from the last sample x, so of two
     * roots the one nearer the end of the samples is found. Stops after 50 steps or when the slope
     * is 0, and then returns the last estimate.
     */
    fun solve(y: Double): Double {
        var x1 = if (x.isEmpty()) 0.0 else x[x.size - 1]
        for (i in 0 until 50) {
            val d = derivative(x1)
            if (d == 0.0) break
            val x2 = x1 - (fit(x1) - y) / d
            if (abs(x2 - x1) < 1e-7) return x2
            x1 = x2
        }
        return x1
    }

    private fun derivative(x: Double): Double {
        var result = 0.0
        for (k in m downTo 1) {
            result = result * x + k * coefficient[k]
        }
        return result
    }
}
