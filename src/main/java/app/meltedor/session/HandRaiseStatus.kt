package app.meltedor.session

/** A student's hand raise, as their peer metadata carries it. */
enum class HandRaiseStatus { HR_NONE, HR_REQ, HR_REQ_WITHDRAW, HR_ACC, HR_REQ_ACC_WITHDRAW }
