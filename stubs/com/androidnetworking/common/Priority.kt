// Stand-in for com.androidnetworking.common.Priority (Fast Android Networking): request priorities.
package com.androidnetworking.common

enum class Priority { LOW, MEDIUM, HIGH, IMMEDIATE }
