/* Stand-in for the embedded board: lays out the kernel's data as a 32-bit board does (every
 * pointer member a uint32_t address) so that GDB can be pointed at it in place of a real target.
 * Build: gcc -g -O0 -no-pie -o board board.c; with -DROM_KERNEL it is the ROM kernel build
 * (pxCurrentTCB a plain word, no xQUEUE type, an identifier pointer at 0x02000000). */
#include <stdint.h>
#include <string.h>
#include <unistd.h>
#include <sys/mman.h>

#define ADDR(x) ((uint32_t)(uintptr_t)(x))
#define PRIORITIES 4

typedef struct xLIST_ITEM {
	uint32_t xItemValue, pxNext, pxPrevious, pvOwner, pvContainer;
} xListItem;

typedef struct xLIST {
	uint32_t uxNumberOfItems, pxIndex;
	xListItem xListEnd;
} xList;

/* Laid out at ROMTCB's offsets: 76 bytes. */
typedef struct tskTaskControlBlock {
	uint32_t pxTopOfStack, pxStackLimit, uxPriority;
	xListItem xStateListItem, xEventListItem;
	char pcTaskName[24];
} tskTCB;

/* Laid out at RTOSQueue's ROM offsets: 96 bytes. */
struct QueueDefinition {
	uint32_t pcHead, pcTail, pcWriteTo, pcReadFrom;
	xList xTasksWaitingToSend, xTasksWaitingToReceive;
	uint32_t uxItemsWaiting, uxMaxNumberOfItems, uxItemSize, xRxLock, xTxLock, pvStorage;
};
#ifdef ROM_KERNEL
#define xQUEUE struct QueueDefinition
#else
typedef struct QueueDefinition xQUEUE;
#endif

typedef struct QUEUE_REGISTRY_ITEM {
	uint32_t pcQueueName, xHandle;
} xQueueRegistryItem;

xList xReadyTasksLists[PRIORITIES], xDelayedTaskList1, xDelayedTaskList2, xPendingReadyList,
	xSuspendedTaskList;
tskTCB xTasks[7];
uint32_t ulStacks[7][96];
xQUEUE xQueues[3];
xQueueRegistryItem xQueueRegistry[8];
#ifdef ROM_KERNEL
uint32_t pxCurrentTCB;
#define vSetCurrent(p) (pxCurrentTCB = ADDR(p))
#else
tskTCB *pxCurrentTCB;
#define vSetCurrent(p) (pxCurrentTCB = (p))
#endif
volatile uint32_t ulTicks;

static void vListInitialise(xList *pxList)
{
	pxList->uxNumberOfItems = 0;
	pxList->pxIndex = pxList->xListEnd.pxNext = pxList->xListEnd.pxPrevious = ADDR(&pxList->xListEnd);
	pxList->xListEnd.xItemValue = 0xffffffff;
}

static void vListInsertEnd(xList *pxList, xListItem *pxItem)
{
	xListItem *pxLast = (xListItem *)(uintptr_t)pxList->xListEnd.pxPrevious;
	pxItem->pxNext = ADDR(&pxList->xListEnd);
	pxItem->pxPrevious = ADDR(pxLast);
	pxLast->pxNext = pxList->xListEnd.pxPrevious = ADDR(pxItem);
	pxItem->pvContainer = ADDR(pxList);
	pxList->uxNumberOfItems++;
}

/* Creates a task whose stack has iUsedWords used (non-zero) words at its top. */
static tskTCB *pxCreateTask(int i, const char *pcName, uint32_t uxPriority, xList *pxState, int iUsedWords)
{
	tskTCB *pxTCB = &xTasks[i];
	strncpy(pxTCB->pcTaskName, pcName, sizeof(pxTCB->pcTaskName) - 1);
	pxTCB->uxPriority = uxPriority;
	pxTCB->pxStackLimit = ADDR(ulStacks[i]);
	for (int w = 96 - iUsedWords; w < 96; w++)
		ulStacks[i][w] = 0xa5a5a5a5;
	pxTCB->pxTopOfStack = ADDR(&ulStacks[i][96 - iUsedWords]);
	pxTCB->xStateListItem.pvOwner = pxTCB->xEventListItem.pvOwner = ADDR(pxTCB);
	vListInsertEnd(pxState ? pxState : &xReadyTasksLists[uxPriority], &pxTCB->xStateListItem);
	return pxTCB;
}

static void vQueueCreate(int i, const char *pcName, uint32_t uxLength, uint32_t uxItemSize)
{
	xQueues[i].uxMaxNumberOfItems = uxLength;
	xQueues[i].uxItemSize = uxItemSize;
	vListInitialise(&xQueues[i].xTasksWaitingToSend);
	vListInitialise(&xQueues[i].xTasksWaitingToReceive);
	xQueueRegistry[i].pcQueueName = ADDR(pcName);
	xQueueRegistry[i].xHandle = ADDR(&xQueues[i]);
}

/* Each tick switches the running task between Task1 and Task2, pushes a word on its stack, and
 * changes the TxQueue's count. */
void vTaskTick(void)
{
	ulTicks++;
	tskTCB *pxTCB = &xTasks[1 + ulTicks % 2];
	pxTCB->pxTopOfStack ^= 4;
	*(uint32_t *)(uintptr_t)pxTCB->pxTopOfStack = ulTicks;
	vSetCurrent(pxTCB);
	xQueues[1].uxItemsWaiting = ulTicks % (xQueues[1].uxMaxNumberOfItems + 1);
}

int main(void)
{
	for (int i = 0; i < PRIORITIES; i++)
		vListInitialise(&xReadyTasksLists[i]);
	vListInitialise(&xDelayedTaskList1);
	vListInitialise(&xDelayedTaskList2);
	vListInitialise(&xPendingReadyList);
	vListInitialise(&xSuspendedTaskList);
	vQueueCreate(0, "RxQueue", 4, 8);
	vQueueCreate(1, "TxQueue", 10, 4);
	vQueueCreate(2, "Mutex", 1, 0);

	pxCreateTask(0, "IDLE", 0, NULL, 16);
	pxCreateTask(1, "Task1", 2, NULL, 20);
	pxCreateTask(2, "Task2", 2, NULL, 50);
	tskTCB *pxRx = pxCreateTask(3, "Rx", 3, &xDelayedTaskList1, 24);
	vListInsertEnd(&xQueues[0].xTasksWaitingToReceive, &pxRx->xEventListItem);
	pxCreateTask(4, "Delay", 1, &xDelayedTaskList2, 30);
	pxCreateTask(5, "Susp", 1, &xSuspendedTaskList, 12);
	tskTCB *pxTx = pxCreateTask(6, "TxWait", 2, &xSuspendedTaskList, 40);
	vListInsertEnd(&xQueues[1].xTasksWaitingToSend, &pxTx->xEventListItem);

#ifdef ROM_KERNEL
	static const char acIdentifier[] = "SafeRTOS ROM V1";
	uint32_t *pulRom = mmap((void *)0x02000000, 4096, PROT_READ | PROT_WRITE,
				MAP_PRIVATE | MAP_ANONYMOUS | MAP_FIXED, -1, 0);
	pulRom[0] = ADDR(acIdentifier);
#endif
	vSetCurrent(&xTasks[1]);
	for (;;) {
		sleep(1);
		vTaskTick();
	}
}
