; Two robots on a line of four locations: r2 has to clear the way for r1,
; which carries c1 to l3.
(define (problem dwr-2)
  (:domain dwr)
  (:objects r1 r2 - robot l1 l2 l3 l4 - location c1 c2 - container)
  (:init
    (adjacent l1 l2) (adjacent l2 l1) (adjacent l2 l3)
    (adjacent l3 l2) (adjacent l3 l4) (adjacent l4 l3)
    (at r1 l1) (occupied l1) (unloaded r1)
    (at r2 l2) (occupied l2) (unloaded r2)
    (in c1 l1) (in c2 l4))
  (:goal (and (in c1 l3) (at r2 l4))))
